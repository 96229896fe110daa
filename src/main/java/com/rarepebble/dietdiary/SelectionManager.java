/*
 * Tracks a set of selected row ids and ties it to a support action mode. The mode starts when the
 * set becomes non-empty and ends when it empties. Long presses toggle ids, and the Callback
 * prepares the contextual menu, handles its items and learns of each selection change along with
 * the previous size. The set is saved as a long array and restored in the constructor, which
 * restarts the action mode if any ids were saved. Ending the mode, from code or by the user,
 * clears the set.
 */
package com.rarepebble.dietdiary;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.google.common.primitives.Longs;

import java.util.HashSet;
import java.util.Set;

public class SelectionManager implements ActionMode.Callback,
                                         AdapterView.OnItemLongClickListener {

    private static final String SAVED_SELECTION_IDS_KEY = "savedSelectionIds";
    private final AppCompatActivity activity;
    private final Callback callback;
    private final int menuId;
    private final boolean immediateDismiss;
    private HashSet<Long> selection;
    private ActionMode actionMode;

    public interface Callback {
        boolean onPrepareActionMode(Set<Long> selection, Menu menu);

        boolean onActionItemClicked(Set<Long> selection, MenuItem item);

        void onDestroyActionMode();

        void onSelectionChanged(Set<Long> selection, int previousSize);
    }

    public SelectionManager(AppCompatActivity activity,
                            Callback callback,
                            int menuId,
                            Bundle savedInstanceState,
                            boolean immediateDismiss) {
        this.activity = activity;
        this.callback = callback;
        this.menuId = menuId;
        this.immediateDismiss = immediateDismiss;
        // Rebuilds the set from the long array written by saveInstanceState.
        selection = savedInstanceState == null ? new HashSet<Long>() :
                    new HashSet<>(
                            Longs.asList(savedInstanceState.getLongArray(SAVED_SELECTION_IDS_KEY)));
        if (!selection.isEmpty()) {
            // A restored non-empty selection reopens the action mode straight away.
            actionMode = activity.startSupportActionMode(this);
        }
    }

    void saveInstanceState(Bundle bundle) {
        bundle.putLongArray(SAVED_SELECTION_IDS_KEY, Longs.toArray(selection));
    }

    public void showSelection(View view, long id) {
        view.findViewById(R.id.selection_marker)
            .setAlpha(selection.contains(id) ? 1.0f : 0.0f);
    }

    private void toggleSelection(long id) {
        int prevCount = selection.size();
        // Cases: with {5}, toggling 5 empties the set and ends the mode; with an empty set,
        // toggling 7 gives {7} and starts the mode; with {7}, toggling 9 gives {7, 9} and
        // invalidates the mode so its menu is prepared again.
        if (selection.contains(id)) selection.remove(id);
        else selection.add(id);

        if (selection.isEmpty()) {
            finish();
        } else if (actionMode == null) {
            actionMode = activity.startSupportActionMode(this);
        } else {
            actionMode.invalidate();
        }
        // Reports the size before the toggle; for example, 1 when going from {7} to {7, 9}.
        callback.onSelectionChanged(selection, prevCount);
    }

    public void deselectAll() {
        finish();
    }

    private void finish() {
        int prevSize = selection.size();
        selection.clear();
        if (actionMode != null) {
            // Finishing the mode also runs onDestroyActionMode, which clears the set and notifies
            // the callback as well.
            actionMode.finish();
            actionMode = null;
        }
        callback.onSelectionChanged(selection, prevSize);
    }

    public Set<Long> getSelection() {
        // Returns the live set, not a copy, so callers see later changes.
        return selection;
    }

    ///////////////////////////////////////////////

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The menu comes from the resource id given to the constructor.
        actionMode.getMenuInflater().inflate(menuId, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The callback decides item visibility from the current set.
        return callback.onPrepareActionMode(selection, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        return callback.onActionItemClicked(selection, menuItem);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Set to null first so the next toggle starts a fresh mode.
        actionMode = null;
        int prevSize = selection.size();
        // A mode closed by the user, for example with the back button, clears the selection in the
        // same way as finish().
        selection.clear();
        callback.onSelectionChanged(selection, prevSize);
        callback.onDestroyActionMode();

        // Hide the action mode bar immediately.
        if (immediateDismiss) {
            // Only when immediateDismiss is set is the bar hidden at once, instead of when the
            // mode closes normally.
            View actionBarView = activity.findViewById(androidx.appcompat.R.id.action_mode_bar);
            actionBarView.setVisibility(View.INVISIBLE);
        }
    }

    /////////////////////////////////////////////////

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Negative ids are not toggled, and the press is not consumed.
        if (id < 0) return false;
        toggleSelection(id);
        // Redraws the pressed row's marker directly, without waiting for the adapter to rebind.
        showSelection(view, id);
        return true;
    }
}
