/*
 * Adds an action-bar item whose submenu offers two single-choice sort orders: alphabetical and by
 * usage. The caller sets the initial sort string and an ItemHandler before the submenu is first
 * shown. The submenu is built once, with the item for the initial sort checked. Each click checks
 * the chosen item and passes its sort string to the handler.
 */
package com.rarepebble.dietdiary;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.ActionProvider;

import com.rarepebble.dietdiary.model.Diary;

import java.util.Arrays;

public class SortingActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {
    private ItemHandler itemHandler;
    private int initialSortIndex;

    /**
     * An item's position in this array is also its menu item id and its position in the submenu,
     * so ID_SORT_ALPHA and ID_SORT_USAGE must match this order.
     */
    private static final String[] diarySorts = new String[]{Diary.ITEM_SORT_ALPHA, Diary.ITEM_SORT_USAGE_ASC};
    private static final int ID_SORT_ALPHA = 0;
    private static final int ID_SORT_USAGE = 1;

    public void setInitialSort(String sort) {
        // Stores an array position, for example Diary.ITEM_SORT_USAGE_ASC gives 1, and
        // onPrepareSubMenu later uses it to pick the item to check.
        initialSortIndex = Arrays.asList(diarySorts).indexOf(sort);
    }

    public void setItemHandler(ItemHandler itemHandler) {
        this.itemHandler = itemHandler;
    }

    public SortingActionProvider(Context context) {
        super(context);
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public void onPrepareSubMenu(SubMenu menu) {
        // Items are added only while the submenu has none visible, so preparing it again neither
        // duplicates entries nor resets the current check.
        if (!menu.hasVisibleItems()) {
            menu.clear();

            menu.add(1, ID_SORT_ALPHA, 0, R.string.menu_sort_alpha)
                    .setOnMenuItemClickListener(this)
                    .setCheckable(true);
            menu.add(1, ID_SORT_USAGE, 1, R.string.menu_sort_usage)
                    .setOnMenuItemClickListener(this)
                    .setCheckable(true);
            menu.getItem(initialSortIndex).setChecked(true);
            // Group 1 is exclusive, so checking one item unchecks the other.
            menu.setGroupCheckable(1, true, true);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        item.setChecked(true);

        // The item id indexes diarySorts directly, so id 1 sends ITEM_SORT_USAGE_ASC;
        // setItemHandler must have been called before the first click.
        itemHandler.onSortSelected(diarySorts[item.getItemId()]);
        return true;
    }

    public interface ItemHandler{
        void onSortSelected(String sorting);
    }

}
