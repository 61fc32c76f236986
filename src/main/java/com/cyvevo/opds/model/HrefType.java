/*
 * Holds the single constant EMPTY, whose ordinal is 0.
 */
package com.cyvevo.opds.model;

/**
 * Kind of a link's href. Link rows store the ordinal, so constants keep their order.
 */
public enum HrefType {
	EMPTY
}
