package com.rarepebble.dietdiary.util;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A text selection callback that cancels the selection action mode, so no copy/paste bar covers
 * the toolbar.
 */
public class NoActionMode implements ActionMode.Callback {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }
}
