package com.rarepebble.dietdiary.util;

/**
 * "Listener" interface implemented by activities that should reload data when the diary changes
 */

public interface DataChangedListener {
    /**
     * Called after an import finishes so the activity can reload its data.
     */
    void onDataChanged();
}
