/*
 * Holds the single constant UNKNOWN, whose ordinal is 0.
 */
package com.cyvevo.opds.model;

/**
 * Role of an OPDS link. Link rows store the ordinal, so constants keep their order.
 */
public enum LinkType {
	UNKNOWN
}
