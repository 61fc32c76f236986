/*
 * Holds the full and sample BookT records of one store item and resolves either one to a local
 * file.
 */
package com.cyvevo.bookland.managers;

import com.cyvevo.bookshelf.lib.BookT;

import java.io.File;

/**
 * The local copies of one store item found in the books database: the full book and its sample.
 */
public class BooksFromStore {

	public BookT sample;

	public BookT full;

	BooksFromStore() {
	}

	public File getBookFile(boolean isSample) {
		return toFile(isSample ? sample : full);
	}

	/**
	 * The full book's file.
	 */
	public File getBookFile() {
		return getBookFile(false);
	}

	/**
	 * The first of a book's paths that names an existing file.
	 */
	private static File toFile(BookT book) {
		if (book == null) {
			return null;
		}
		// Paths are tried in order and the first that exists wins. The result is null when the
		// book is missing or none of its paths exists.
		for (String path : book.getPaths()) {
			File file = new File(path);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}
}
