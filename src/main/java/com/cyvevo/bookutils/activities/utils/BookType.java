/*
 * Maps a download's MIME type to a book format by scanning the constants in declaration order and
 * matching each listed type without regard to case.
 */
package com.cyvevo.bookutils.activities.utils;

/**
 * Book formats a download can be; the lower-cased name is the file extension a download of that
 * MIME type gets.
 */
public enum BookType {
	EPUB("application/epub+zip"),
	PDF("application/pdf"),
	FB2("application/x-fictionbook+xml", "application/x-fb2", "text/fb2+xml"),
	DJVU("image/vnd.djvu", "image/x-djvu"),
	MOBI("application/x-mobipocket-ebook"),
	RTF("application/rtf", "text/rtf"),
	DOC("application/msword"),
	HTML("text/html"),
	TXT("text/plain"),
	CHM("application/vnd.ms-htmlhelp"),
	/** Any MIME type not listed above. */
	UNKNOWN();

	private final String[] mimeTypes;

	BookType(String... mimeTypes) {
		this.mimeTypes = mimeTypes;
	}

	/** The type of the MIME type (case ignored); UNKNOWN, never null, otherwise. */
	public static BookType getByMimeType(String mime) {
		for (BookType type : values()) {
			for (String m : type.mimeTypes) {
				if (m.equalsIgnoreCase(mime)) {
					return type;
				}
			}
		}
		// A null or unlisted mime ends here, because equalsIgnoreCase(null) is false and UNKNOWN
		// lists no types.
		return UNKNOWN;
	}
}
