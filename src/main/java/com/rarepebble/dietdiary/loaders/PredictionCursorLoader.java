/*
 * Supplies an autocomplete Cursor for one day index, passing that index and an empty string as the
 * second argument to the Diary each time it queries.
 */
package com.rarepebble.dietdiary.loaders;

import android.content.Context;
import android.database.Cursor;

import com.rarepebble.dietdiary.model.Diary;

public class PredictionCursorLoader extends CursorLoaderBase {
    private final Diary diary;
    private int dayIndex;

    public PredictionCursorLoader(final Context context, final Diary diary, int dayIndex) {
        super(context);
        this.diary = diary;
        this.dayIndex = dayIndex;
    }

    @Override
    protected Cursor doQuery() {
        return this.diary.getAutocompleteCursor(dayIndex, "");
    }
}
