/*
 * Supplies navigation drawer rows of three kinds: separators, hidden items, and visible items with
 * text and an optional icon. The kind comes from the item itself. A stringId of 0 marks a
 * separator; otherwise the visible flag decides. Only visible items are enabled, and each row's id
 * is its stringId. Item subclasses supply doNavigation, and for the separator it does nothing.
 */
package com.rarepebble.dietdiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class NavDrawerAdapter extends ArrayAdapter<NavDrawerAdapter.Item> {
    /**
     * These values must stay between 0 and getViewTypeCount() minus 1, because the list uses them
     * to pick recycled views.
     */
    private static final int SEPARATOR_VIEW_TYPE = 0;
    private static final int HIDDEN_ITEM_VIEW_TYPE = 1;
    private static final int VISIBLE_ITEM_VIEW_TYPE = 2;

    /**
     * 0 is never a valid Android resource id, so it cannot clash with a real string id.
     */
    private static final int SEPARATOR_ID = 0;

    public NavDrawerAdapter(Context context, List<Item> items) {
        super(context, 0);
        addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = getItem(position);
        int viewType = getViewType(item);

        // A recycled view always matches this row's type, because getItemViewType reports the same
        // type, so only new views are inflated here.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            switch (viewType) {
                case SEPARATOR_VIEW_TYPE:
                    convertView = inflater.inflate(R.layout.nav_drawer_separator, parent, false);
                    break;
                case HIDDEN_ITEM_VIEW_TYPE:
                    // Return a view that simply consumes no space.
                    convertView = new View(getContext());
                    convertView.setVisibility(View.GONE);
                    break;
                case VISIBLE_ITEM_VIEW_TYPE:
                    convertView = inflater.inflate(R.layout.nav_drawer_item, parent, false);
                    break;
            }
        }
        // Text and icon are bound on every call, including for recycled views.
        if (viewType == VISIBLE_ITEM_VIEW_TYPE) {
            ((TextView) convertView.findViewById(R.id.text)).setText(item.stringId);
            ImageView icon = convertView.findViewById(R.id.icon);
            icon.setImageResource(item.iconId);
            // An iconId of 0 hides the icon view entirely.
            icon.setVisibility(item.iconId != 0 ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(getItem(position));
    }

    private int getViewType(Item item) {
        if (item.stringId == SEPARATOR_ID)
            return SEPARATOR_VIEW_TYPE;
        else
            return item.visible ? VISIBLE_ITEM_VIEW_TYPE : HIDDEN_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == VISIBLE_ITEM_VIEW_TYPE;
    }

    @Override
    public long getItemId(int position) {
        // Every separator reports id 0.
        return getItem(position).stringId;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of view type constants above.
        return 3;
    }

    public abstract static class Item {
        final int stringId;
        final int iconId;
        /**
         * Changing this alters the row's view type the next time it is drawn.
         */
        boolean visible = true;

        Item(int stringId, int iconId) {
            this.stringId = stringId;
            this.iconId = iconId;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        abstract void doNavigation();
    }

    public static class SeparatorItem extends Item {
        SeparatorItem() {
            super(SEPARATOR_ID, 0);
        }

        @Override
        void doNavigation() {
        }
    }
}
