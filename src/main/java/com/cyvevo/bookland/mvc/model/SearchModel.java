/*
 * Empty model with a package-private constructor, creatable only inside this package.
 */
package com.cyvevo.bookland.mvc.model;

public class SearchModel {

	SearchModel() {
	}
}
