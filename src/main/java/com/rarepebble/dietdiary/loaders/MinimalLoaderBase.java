/*
 * Gives subclasses an AsyncTaskLoader that reloads each time it starts and hands on results only
 * while started; subclasses supply just loadInBackground.
 */
package com.rarepebble.dietdiary.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class MinimalLoaderBase<T> extends AsyncTaskLoader<T> {
    public MinimalLoaderBase(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            // The loader has been reset; discard the result
            return;
        }

        // Results that arrive while the loader is stopped are dropped rather than cached, so the
        // next start recomputes them.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // Clears the pending content-change flag, because forceLoad below reloads anyway.
        takeContentChanged();
        forceLoad();
    }
}
