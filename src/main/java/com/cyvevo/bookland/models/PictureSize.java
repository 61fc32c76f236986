/*
 * Pixel width and height of a cover picture, read from the "width" and "height" keys. There are no
 * setters, so only the constructor or Gson sets them.
 */
package com.cyvevo.bookland.models;

import com.google.gson.annotations.SerializedName;

/**
 * Pixel size of a cover picture.
 */
public class PictureSize {

	@SerializedName("width")
	private int width;

	@SerializedName("height")
	private int height;

	public PictureSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
