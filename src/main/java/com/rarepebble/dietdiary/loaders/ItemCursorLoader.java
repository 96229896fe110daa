/*
 * Supplies a Cursor over diary items for list display. doQuery, overridden from CursorLoaderBase,
 * forwards the search text, sort order and suggested-only flag given at construction to the Diary.
 */
package com.rarepebble.dietdiary.loaders;

import android.content.Context;
import android.database.Cursor;

import com.rarepebble.dietdiary.model.Diary;

public class ItemCursorLoader extends CursorLoaderBase {
    private final Diary diary;
    private final CharSequence constraint;
    private final String sortOrder;
    private final boolean suggestedOnly;

    public ItemCursorLoader(final Context context, final Diary diary, final CharSequence constraint, final String sortOrder, boolean suggestedItemsOnly) {
        super(context);
        this.diary = diary;
        this.constraint = constraint;
        this.sortOrder = sortOrder;
        this.suggestedOnly = suggestedItemsOnly;
    }

    @Override
    protected Cursor doQuery() {
        // All three query settings are final, so changing the filter or the order means creating a
        // new loader.
        return this.diary.getItemListCursor(this.constraint, this.sortOrder, this.suggestedOnly);
    }
}
