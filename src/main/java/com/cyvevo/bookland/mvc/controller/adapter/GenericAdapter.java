/*
 * Supplies the count, item lookup and ids from the protected items list, which a subclass must set
 * before the adapter is used. Ids are simply row positions, so they change whenever the items
 * shift.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base for the store adapters: subclasses set items and build the views.
 */
public abstract class GenericAdapter<T> extends BaseAdapter {

    protected List<T> items;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
