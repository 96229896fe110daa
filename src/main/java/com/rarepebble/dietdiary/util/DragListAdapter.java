package com.rarepebble.dietdiary.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items that a drag-sort list can reorder at once, before the data
 * behind it is reloaded. Subclasses give the row layout and bind an item to a row.
 */
public abstract class DragListAdapter<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<T> items = new ArrayList<>();

    public DragListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    protected abstract void bindView(View view, T item);

    protected abstract int getItemLayoutId();

    /**
     * Shows these items, or none for null.
     */
    public void update(List<T> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    public void moveNow(int from, int to) {
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }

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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(getItemLayoutId(), parent, false);
        bindView(view, getItem(position));
        return view;
    }
}
