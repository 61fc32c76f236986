/*
 * A start-page list's title and its page of items, set and read as plain properties.
 */
package com.cyvevo.bookland.models;

/**
 * One titled book list of the start page.
 */
public class BookList {

	private String title;

	private ItemsPage itemsList;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ItemsPage getItemsList() {
		return itemsList;
	}

	public void setItemsList(ItemsPage itemsList) {
		this.itemsList = itemsList;
	}
}
