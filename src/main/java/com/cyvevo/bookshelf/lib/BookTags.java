package com.cyvevo.bookshelf.lib;

/**
 * Names of book tags passed to the scanner by GlobalUtils.scanFile (keys are stored by name()).
 */
public enum BookTags {
}
