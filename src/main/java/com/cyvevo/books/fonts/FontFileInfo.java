/*
 * Describes one font file without change after construction: its path, its family name, and
 * whether it is bold or italic.
 */
package com.cyvevo.books.fonts;

/**
 * What the reader engine tells about one font file. Built by the native
 * GlobalUtils.getFontFileInfo0 through this constructor.
 */
public class FontFileInfo {

	public final String path;
	public final String family;
	public final boolean bold;
	public final boolean italic;

	public FontFileInfo(String path, String family, boolean bold, boolean italic) {
		this.path = path;
		this.family = family;
		this.bold = bold;
		this.italic = italic;
	}
}
