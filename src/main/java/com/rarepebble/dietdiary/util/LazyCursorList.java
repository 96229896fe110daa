package com.rarepebble.dietdiary.util;

import android.database.Cursor;

import java.util.AbstractList;

/**
 * A read-only list over the rows of an open cursor, each row made into an object when it is read.
 * The cursor stays open: its owner closes it.
 */
public abstract class LazyCursorList<T> extends AbstractList<T> {
    private final Cursor cursor;

    public LazyCursorList(Cursor cursor) {
        this.cursor = cursor;
    }

    protected abstract T objectFromCursor(Cursor c);

    @Override
    public T get(int location) {
        cursor.moveToPosition(location);
        return objectFromCursor(cursor);
    }

    @Override
    public int size() {
        return cursor.getCount();
    }
}
