/*
 * Lists the diary's items from a cursor loader, filtered by search text and sorted by a chosen
 * order, and optionally shows deleted items. It supports multi-select to edit, delete or undelete.
 * Each change to the filter, the sort, the show-deleted setting or the data restarts the loader,
 * and onCreateLoader reads the current filterText, sortOrder and setting when it builds the new
 * cursor. Selection is held by a SelectionManager: taps and long presses both toggle it, and the
 * contextual menu acts on the selected ids through the Diary. Filter text, sort order and
 * selection are saved with instance state and restored in onActivityCreated before the first load.
 */
package com.rarepebble.dietdiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.rarepebble.dietdiary.loaders.ItemCursorLoader;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Item;
import com.rarepebble.dietdiary.model.ItemInfo;
import com.rarepebble.dietdiary.settings.Settings;

import java.util.Set;

public class ManageItemsFragment extends ListFragment {
    /**
     * Bundle keys for the filter text and sort order kept across recreation.
     */
    private static final String CONSTRAINT_KEY = "constraint";
    private static final String SORT_ORDER_KEY = "sortOrder";
    private Diary diary;
    private ListView listView;
    private SelectionManager selectionManager;
    private FloatingActionButtonView floatingActionButton;
    private Adapter adapter;

    /**
     * Used for new-item and existing-item edits alike. onActivityResult checks only the result
     * code.
     */
    private static final int REQUEST_ITEM_EDIT = 1;

    /**
     * Starts empty rather than null, because setUpSearch calls toString() and length() on it.
     */
    private CharSequence filterText = "";
    private String sortOrder = Diary.ITEM_SORT_ALPHA;

    private SelectionManager.Callback selectionManagerCallback = new SelectionManager.Callback() {
        @Override
        public boolean onPrepareActionMode(Set<Long> selection, Menu menu) {
            // Edit shows only for a single selection, because the edit action takes the first id
            // from the set.
            menu.findItem(R.id.context_edit_selection).setVisible(selection.size() == 1);
            // If any selected item is hidden, only undelete shows. For example, two visible items
            // plus one hidden item offer undelete, not delete.
            boolean includesHiddenItems = diary.countHiddenItems(selection) > 0;
            menu.findItem(R.id.context_undelete_selection).setVisible(includesHiddenItems);
            menu.findItem(R.id.context_delete_selection).setVisible(!includesHiddenItems);
            return true;
        }

        @Override
        public boolean onActionItemClicked(Set<Long> selection, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.context_edit_selection) {
                // The set holds exactly one id here, since this action is visible only when the
                // size is 1.
                long itemId = selection.iterator().next();
                startEditExistingItem(itemId);
                return true;
            }
            if (id == R.id.context_delete_selection) {
                // The diary changes first, then the selection is cleared, which ends the action
                // mode, and then the loader reloads the list to show the new state.
                diary.deleteOrHideItems(selection);
                deselectAll();
                refreshData();
                return true;
            }
            if (id == R.id.context_undelete_selection) {
                diary.unhideItems(selection);
                deselectAll();
                refreshData();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode() {
            // By now SelectionManager has cleared the set, so redrawing the rows sets every
            // selection marker to invisible.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onSelectionChanged(Set<Long> selection, int prevSize) {

        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    // The setting is read each time a loader is built, so a restart after the
                    // setting is toggled picks up the new value.
                    boolean excludeDeleted = !Settings.getShowDeletedItems(getActivity());
                    return new ItemCursorLoader(getActivity(), diary,
                                                filterText, sortOrder, excludeDeleted);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    adapter.swapCursor(data);
                    // Hides the loading overlay after each load.
                    hideOverlay();
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    adapter.swapCursor(null);
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken in onCreate so the diary is ready before onActivityCreated starts the loader.
        diary = ((App) getActivity().getApplication()).getDiary();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_items, container, false);
        listView = view.findViewById(android.R.id.list);
        floatingActionButton = view.findViewById(R.id.floatingActionButton);
        floatingActionButton.showFloatingActionButton();
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEditNewItem();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Built with the saved state, so a selection saved before recreation is restored and its
        // action mode restarted. The cast requires the host to be an AppCompatActivity. Passing
        // false leaves the action mode bar to close normally.
        selectionManager = new SelectionManager((AppCompatActivity) getActivity(),
                                                              selectionManagerCallback,
                                                              R.menu.item_context_menu,
                                                              savedInstanceState,
                                                              false);
        // Long presses feed the selection manager, which toggles the pressed row's id.
        listView.setOnItemLongClickListener(selectionManager);

        // Give a bit of space to the floating button.
        View view = View.inflate(getActivity(), R.layout.list_footer_spacer, null);
        // A non-selectable blank footer. It is added before the adapter is set, which older
        // Android versions require.
        listView.addFooterView(view, null, false);

        setListAdapter(adapter = new Adapter(getActivity()));
        // Filter and sort are restored before initLoader, so the first cursor already uses them.
        filterText = savedInstanceState != null ? savedInstanceState.getCharSequence(CONSTRAINT_KEY, "") : "";
        sortOrder = savedInstanceState != null ? savedInstanceState.getString(SORT_ORDER_KEY, Diary.ITEM_SORT_ALPHA)
                                               : Diary.ITEM_SORT_ALPHA;
        // Loader id 0 is shared by initLoader and every restartLoader call in this class.
        LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The selection manager's constructor reads these ids back on recreation.
        selectionManager.saveInstanceState(bundle);
        bundle.putCharSequence(CONSTRAINT_KEY, filterText);
        bundle.putString(SORT_ORDER_KEY, sortOrder);
    }

    public void deselectAll() {
        // Both are null until onActivityCreated runs, so calls that come earlier do nothing.
        if (adapter != null && selectionManager != null) {
            selectionManager.deselectAll();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A plain tap toggles selection in the same way as a long press. A tap never opens the
        // editor directly.
        selectionManager.onItemLongClick(l, v, position, id);
    }

    public void startEditNewItem() {
        // Clears any selection so the action mode does not stay open over the new item.
        deselectAll();
        Intent intent = EditActivity.intentForNewItem(getActivity());
        startActivityForResult(intent, REQUEST_ITEM_EDIT);
    }

    public void startEditExistingItem(long id) {
        Intent intent = EditActivity.intentForEditItem(getActivity(), id);
        startActivityForResult(intent, REQUEST_ITEM_EDIT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK clears the selection and reloads the list, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            deselectAll();
            refreshData();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_manage_items, menu);
        // Search starts from the current filterText and sorting from the current sortOrder, so
        // restored values show in the menu.
        setUpSearch(menu);
        setUpSorting(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem showDeletedItems = menu.findItem(R.id.menu_show_deleted_items);
        // The check mark is set from the stored setting each time the menu is prepared.
        showDeletedItems.setChecked(Settings.getShowDeletedItems(getActivity()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_show_deleted_items) {
            // Flips the check, saves it to settings, then reloads. onCreateLoader reads the
            // setting afresh.
            boolean newVal = !item.isChecked();
            item.setChecked(newVal);
            Settings.setShowDeletedItems(getActivity(), newVal);
            refreshData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setUpSearch(Menu menu) {
        MenuItem search = SearchBar.setUpSearch(getActivity(), menu, filterText.toString(), new SearchBar.Callback() {
            public void onSearchBoxExpanded() {
                floatingActionButton.hideFloatingActionButton();
            }

            @Override
            public void onSearchBoxCollapsed() {
                floatingActionButton.showFloatingActionButton();
            }

            @Override
            public void onSearchTextChanged(CharSequence text) {
                // Each text change restarts the loader, so the list refilters after every
                // keystroke.
                filterText = text;
                refreshData();
            }
        });
        // A filter kept when the screen is recreated shows in the open search box.
        if (filterText.length() > 0)
            MenuItemCompat.expandActionView(search);
    }

    private void setUpSorting(Menu menu) {
        SortingActionProvider sortActionProvider = new SortingActionProvider(getActivity());
        MenuItem sortItem = menu.findItem(R.id.sort);
        MenuItemCompat.setActionProvider(sortItem, sortActionProvider);
        // The saved or default sortOrder is passed as the starting choice.
        sortActionProvider.setInitialSort(sortOrder);
        sortActionProvider.setItemHandler(new SortingActionProvider.ItemHandler() {
            public void onSortSelected(String selectedSortOrder) {
                // Stores the choice before reloading, because onCreateLoader reads sortOrder.
                sortOrder = selectedSortOrder;
                refreshData();
            }
        });
    }

    private void hideOverlay() {
        // Uses getView(), so it relies on the fragment's view being present when a load finishes.
        getView().findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
    }

    private void refreshData() {
        // restartLoader drops the current loader and calls onCreateLoader again, so the new cursor
        // reflects the current filter, sort and setting.
        LoaderManager.getInstance(this).restartLoader(0, null, loaderCallbacks);
    }

    /**
     * This is an inner class, not a static one, because bindView uses the fragment's
     * selectionManager.
     */
    private class Adapter extends CursorAdapter {
        private final LayoutInflater inflater;

        public Adapter(Context context) {
            // Starts with no cursor and no auto-requery. Cursors arrive through swapCursor in the
            // loader callbacks.
            super(context, null, false);
            inflater = LayoutInflater.from(context);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.item_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Each row is decoded from the cursor's current position into an item plus its entry
            // count.
            ItemInfo itemInfo = Diary.getAutocompleteItem(cursor);
            bindItemName(view, itemInfo.item);
            bindItemValues(view, itemInfo.item);
            bindEntryCount(view, itemInfo.entryCount);
            // Sets the row's selection marker from the manager's current set.
            selectionManager.showSelection(view, itemInfo.item.id);
        }

        private void bindItemName(View view, Item item) {
            TextView name = view.findViewById(R.id.name);
            name.setText(item.name);
            // Items whose suggest flag is false are drawn struck through.
            setStrikeThrough(name, !item.suggest);
        }

        private void bindItemValues(View view, Item item) {
            TextView values = view.findViewById(R.id.values);
            values.setText(item.formatInlineValues());
            setStrikeThrough(values, !item.suggest);
        }

        private void bindEntryCount(View view, int entryCount) {
            TextView count = view.findViewById(R.id.entryCount);
            count.setText(Integer.toString(entryCount));
        }

        private void setStrikeThrough(TextView textView, boolean strike) {
            // The flag is set or cleared explicitly because recycled row views keep paint flags
            // from the row they showed before.
            if (strike) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                textView.setPaintFlags(textView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }
}
