package com.rarepebble.dietdiary.loaders;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loads the cursor that doQuery gives, in the background. The loader owns the cursor: it closes
 * one that is replaced, cancelled or reset.
 */
public abstract class CursorLoaderBase extends AsyncTaskLoader<Cursor> {
    private Cursor cursor;

    public CursorLoaderBase(Context context) {
        super(context);
    }

    protected abstract Cursor doQuery();

    @Override
    public Cursor loadInBackground() {
        Cursor c = doQuery();
        if (c != null) {
            // Fills the cursor window here, off the main thread.
            c.getCount();
        }
        return c;
    }

    @Override
    public void deliverResult(Cursor c) {
        if (isReset()) {
            close(c);
            return;
        }
        Cursor old = cursor;
        cursor = c;
        if (isStarted()) {
            super.deliverResult(c);
        }
        if (old != c) {
            close(old);
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor c) {
        close(c);
    }

    @Override
    protected void onReset() {
        onStopLoading();
        close(cursor);
        cursor = null;
    }

    private static void close(Cursor c) {
        if (c != null && !c.isClosed()) {
            c.close();
        }
    }
}
