/*
 * Pairs one page of items with the total count of the whole list, and can shorten each item's file
 * list in place.
 */
package com.cyvevo.bookland.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a store list: the items of the page and the size of the whole list.
 */
public class ItemsPage {

	private List<ItemShort> items;

	private int totalCount;

	public List<ItemShort> getItems() {
		return items;
	}

	public void setItems(List<ItemShort> items) {
		this.items = items;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * Keeps at most maxFiles files of every item, dropping the later ones.
	 */
	public void trimFilesToSize(int maxFiles) {
		for (ItemShort item : items) {
			List<FileModel> files = item.getFiles();
			if (files.size() > maxFiles) {
				// Copying the subList gives each item its own list rather than a view of the old
				// one. For example, five files with maxFiles 2 keeps the first two.
				item.setFiles(new ArrayList<FileModel>(files.subList(0, maxFiles)));
			}
		}
	}
}
