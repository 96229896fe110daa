/*
 * Shows one diary day's entries as a drag-reorderable list, with a totals panel whose tap,
 * double-tap and long-press actions are chosen in settings. The day is loaded asynchronously by a
 * loader keyed by the day index. Each load result replaces the adapter contents, recalculates
 * totals, hides the loading overlay and updates the empty-diary hint. A SelectionManager tracks
 * long-press multi-selection, and while anything is selected the panel shows totals for just those
 * entries. Edits, combines, deletes and drops write to the shared Diary and then restart the
 * loader, so the list always shows what was stored.
 */
package com.rarepebble.dietdiary;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.common.primitives.Longs;
import com.mobeta.android.dslv.DragSortListView;
import com.rarepebble.dietdiary.graph.GraphActivity;
import com.rarepebble.dietdiary.loaders.DiaryDayLoader;
import com.rarepebble.dietdiary.model.Day;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Entry;
import com.rarepebble.dietdiary.model.FieldTotal;
import com.rarepebble.dietdiary.settings.Settings;
import com.rarepebble.dietdiary.util.DragListAdapter;

import java.util.List;
import java.util.Set;

import static com.rarepebble.dietdiary.Dates.formatTimeOfDayMins;
import static com.rarepebble.dietdiary.Dates.todayIndex;
import static com.rarepebble.dietdiary.settings.Settings.getShouldShowItemValuesInline;
import static com.rarepebble.dietdiary.settings.Settings.getShouldShowTime;
import static com.rarepebble.dietdiary.settings.Settings.getTotalsDoubleTapFunction;
import static com.rarepebble.dietdiary.settings.Settings.getTotalsLongPressFunction;
import static com.rarepebble.dietdiary.settings.Settings.getTotalsTapFunction;
import static com.rarepebble.dietdiary.settings.Settings.shouldPreserveTimeOrder;

public class EntryListFragment extends ListFragment {
    private static final int REQUEST_ITEM_EDIT = 1;
    private static final int REQUEST_ITEM_COMBINE = 2;
    /**
     * Argument key under which newInstance stores the day index that onCreate reads back.
     */
    private static final String dayIndexParam = "dayIndex";

    private int dayIndex = 0;
    private DragSortListView listView;
    private Diary diary;
    /**
     * Most recently loaded day; null until the first load finishes, so code that reads its totals
     * must check it first.
     */
    private Day day;
    /**
     * Both display flags are re-read from settings in each onResume, so a change made on another
     * screen takes effect on return; the adapter reads them while binding rows.
     */
    private boolean shouldShowItemValuesInline;
    private boolean shouldShowTimes;
    private SelectionManager selectionManager;

    private Adapter adapter;

    /**
     * The day index goes through the arguments bundle because the framework restores arguments,
     * not constructor parameters, when it recreates the fragment.
     */
    public static EntryListFragment newInstance(int dayNumber) {
        EntryListFragment f = new EntryListFragment();
        Bundle args = new Bundle();
        args.putInt(dayIndexParam, dayNumber);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by newInstance; without arguments getArguments() returns
        // null and this line fails.
        dayIndex = getArguments().getInt(dayIndexParam);
        diary = ((App)getActivity().getApplication()).getDiary();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.entry_list, container, false);
        result.setTag(dayIndex);

        listView = result.findViewById(android.R.id.list);
        listView.setDropListener(dropListener);
        // In normal transcript mode the list scrolls to show newly added rows only if it was
        // already showing the last row.
        listView.setTranscriptMode(DragSortListView.TRANSCRIPT_MODE_NORMAL);

        View totalsPanel = result.findViewById(R.id.totalsPanel);

        // A long press runs whatever shortcut the settings assign to long press; returning true
        // marks the event as consumed.
        totalsPanel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                executeTotalsShortcutFunction(getTotalsLongPressFunction(requireActivity()));
                return true;
            }
        });

        // A GestureDetector is used instead of a click listener so single and double taps can be
        // told apart: onSingleTapConfirmed only fires once the double-tap timeout passes with no
        // second tap.
        final GestureDetector detector = new GestureDetector(requireActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                executeTotalsShortcutFunction(getTotalsTapFunction(requireActivity()));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                executeTotalsShortcutFunction(getTotalsDoubleTapFunction(requireActivity()));
                return true;
            }
        });

        // Every touch on the panel goes to the detector, and its return value decides whether the
        // panel's own touch handling, including the long-press listener, still receives the event.
        totalsPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        return result;
    }

    /**
     * Maps a settings value to an action; any string not listed falls through the switch and does
     * nothing.
     */
    private void executeTotalsShortcutFunction(@NonNull String function) {
        switch (function) {
            case "toggle":
                // Inversion is skipped while entries are selected, because the panel is then
                // showing selection totals, which updateTotals always draws uninverted.
                if (selectionManager.getSelection().isEmpty()) {
                    getMainActivity().toggleInvertTotals();
                }
                break;
            case "toggle_all":
                getMainActivity().toggleShowAllNutrients();
                break;
            case "graphs":
                // Started from the activity rather than the fragment, so any result goes to the
                // activity's onActivityResult, not to this fragment's.
                requireActivity().startActivityForResult(new Intent(getActivity(), GraphActivity.class), 0);
                break;
            case "nutrients":
                startActivity(new Intent(getActivity(), ManageFieldsActivity.class));
                break;
            case "items":
                startActivity(new Intent(getActivity(), ManageItemsActivity.class));
                break;
            case "stats":
                startActivity(new Intent(getActivity(), StatsActivity.class));
                break;
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here rather than in onCreate because it needs the saved state, and listView must
        // already exist from onCreateView before the long-click listener can be attached.
        selectionManager = new SelectionManager((AppCompatActivity)getActivity(), selectionManagerCallback, R.menu.entry_context_menu, savedInstanceState, true);
        listView.setOnItemLongClickListener(selectionManager);
        // The spacer is added as a footer that cannot be selected or clicked.
        View footerSpacer = View.inflate(getActivity(), R.layout.list_footer_spacer, null);
        listView.addFooterView(footerSpacer, null, false);

        adapter = new Adapter();
        setListAdapter(adapter);
        // The loader id is the day index, so each day page has its own loader; initLoader reuses
        // an existing loader and its last result instead of starting a new load.
        LoaderManager.getInstance(this).initLoader(dayIndex, null, dayLoaderCallbacks);
    }

    @Override
    public void onResume() {
        // Read before super.onResume so the flags are current before the list rebinds its rows.
        shouldShowItemValuesInline = getShouldShowItemValuesInline(getActivity());
        shouldShowTimes = getShouldShowTime(getActivity());
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        selectionManager.saveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // A page whose menu is hidden does not keep entries selected.
        if (!menuVisible) {
            deselectAll();
        }
        super.setMenuVisibility(menuVisible);
    }

    /**
     * The null checks are needed because setMenuVisibility can run before onViewCreated has
     * created the adapter and selection manager; notifying the adapter rebinds the rows so their
     * selection look is cleared.
     */
    public void deselectAll() {
        if (adapter != null && selectionManager != null) {
            selectionManager.deselectAll();
            adapter.notifyDataSetChanged();
        }
    }

    private final SelectionManager.Callback selectionManagerCallback = new SelectionManager.Callback() {
        @Override
        public boolean onPrepareActionMode(final Set<Long> selection, Menu menu) {
            // Edit is offered for exactly one selected entry and combine for two or more; with
            // three entries selected only combine is shown.
            menu.findItem(R.id.context_edit_selection).setVisible(selection.size() == 1);
            menu.findItem(R.id.context_combine_selection).setVisible(selection.size() > 1);
            return true;
        }

        @Override
        public boolean onActionItemClicked(Set<Long> selection, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.context_edit_selection) {
                // Edit is visible only for a single selection, so the set's first element is the
                // only entry.
                long entryId = selection.iterator().next();
                startEditExistingItem(entryId);
                return true;
            }
            if (itemId == R.id.context_combine_selection) {
                startEditCombinedItem(selection);
                return true;
            }
            if (itemId == R.id.context_copy_selection) {
                getMainActivity().setCopiedEntryIds(selection);
                deselectAll();
                return true;
            }
            if (itemId == R.id.context_delete_selection) {
                // The entries are deleted from the diary first, then the selection is cleared and
                // the day reloaded so the list and totals reflect what is stored.
                diary.deleteEntries(selection);
                deselectAll();
                refreshData();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode() {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onSelectionChanged(Set<Long> selection, int previousSelectionSize) {
            if (!selection.isEmpty()) {
                // Selection totals are always drawn uninverted; the panel scales in only on the
                // change from no selection to some.
                updateTotals(day.totalsForSelection(selection), false);
                if (previousSelectionSize == 0) {
                    animateSelectedTotalsIn();
                }
            } else {
                // Checked because the selection can become empty before any day has loaded.
                if (day != null) {
                    updateTotals(day.totals, getMainActivity().getInvertTotals());
                }
                // The fade runs only when the last selected entry is removed, not on every change.
                if (previousSelectionSize > 0) {
                    animateSelectedTotalsOut();
                }
            }
        }
    };


    /** Adapter **/
    private class Adapter extends DragListAdapter<Entry> {
        public Adapter() {
            super(EntryListFragment.this.getActivity());
        }

        @Override
        public long getItemId(int position) {
            // Row ids are entry ids, so the ids in the selection set are entry ids, not list
            // positions.
            return getItem(position).id;
        }

        @Override
        protected void bindView(View view, Entry entry) {
            bindItemName(view, entry);
            bindItemValues(view, entry);
            bindEntryTime(view, entry);

            // Selection appearance is set on every bind because a recycled row view may still show
            // the previous entry's state.
            selectionManager.showSelection(view, entry.id);
        }

        private void bindItemName(View view, Entry entry) {
            TextView name = view.findViewById(R.id.text);
            name.setText(entry.item.name);
        }

        private void bindItemValues(View view, Entry entry) {
            TextView inlineValues = view.findViewById(R.id.values);
            if (shouldShowItemValuesInline) {
                inlineValues.setVisibility(View.VISIBLE);
                inlineValues.setText(entry.item.formatInlineValues());
            } else {
                inlineValues.setVisibility(View.GONE);
            }
        }

        private void bindEntryTime(View view, Entry entry) {
            TextView time = view.findViewById(R.id.time);
            if (shouldShowTimes) {
                time.setVisibility(View.VISIBLE);
                time.setText(formatTimeOfDayMins(getActivity(), entry.timeOfDayMins));
            } else {
                time.setVisibility(View.GONE);
            }
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.entry_item;
        }
    }

    /** Loader **/
    private final LoaderManager.LoaderCallbacks<Day> dayLoaderCallbacks = new LoaderManager.LoaderCallbacks<Day>() {
        @Override
        public Loader<Day> onCreateLoader(int id, Bundle args) {
            // Computed whenever a loader is created, so each restartLoader call from refreshData
            // re-evaluates it.
            boolean isToday = dayIndex == todayIndex();
            return new DiaryDayLoader(getActivity(), diary, dayIndex, isToday);
        }

        @Override
        public void onLoadFinished(Loader<Day> loader, Day day) {
            EntryListFragment.this.day = day;
            // Replaces the adapter contents with the loaded entries, then updates the totals,
            // overlay and hint, all of which depend on the new day.
            adapter.update(day.entries);
            updateTotals();
            hideOverlay();
            showHint();
        }

        @Override
        public void onLoaderReset(Loader<Day> loader) {
            // Empties the adapter on reset so the list no longer holds the old day's entries.
            adapter.update(null);
        }


    };


    /** Drop listener **/
    final DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int origPosition, int newPosition) {
            // Dropping a row back onto its own position changes nothing.
            if (origPosition != newPosition) {
                Entry origEntry = adapter.getItem(origPosition);
                Entry newEntry = adapter.getItem(newPosition);
                // The diary move uses the entries' stored position fields; adapter positions are
                // used only to find the two entries.
                diary.moveEntry(origEntry.position, newEntry.position);
                // When time order is preserved, the moved entry takes the time of the entry whose
                // slot it took; dragging a 13:00 entry onto an 08:30 entry's slot gives it 08:30.
                if (Settings.shouldPreserveTimeOrder(getActivity())) {
                    diary.updateEntry(origEntry.withNewTime(newEntry.timeOfDayMins));
                }
                // The adapter is reordered immediately so the row stays where it was dropped while
                // the reload runs.
                adapter.moveNow(origPosition, newPosition);
                refreshData();
            }
        }
    };


    /** Edit stuff **/
    public void startEditNewItem() {
        deselectAll();
        Intent i = EditActivity.intentForNewEntry(getActivity(), dayIndex);
        startActivityForResult(i, REQUEST_ITEM_EDIT);
    }


    public void startEditExistingItem(long entryId) {
        Intent i = EditActivity.intentForEditEntry(getActivity(), dayIndex, entryId);
        startActivityForResult(i, REQUEST_ITEM_EDIT);
    }


    public void startEditCombinedItem(Set<Long> selection) {
        // Guava turns the id set into a long array so it can travel in the intent.
        Intent i = EditActivity.intentForCombineEntries(getActivity(), dayIndex, Longs.toArray(selection));
        startActivityForResult(i, REQUEST_ITEM_COMBINE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled edits leave the diary and the selection untouched.
        if (resultCode == FragmentActivity.RESULT_OK) {

            // Post-processing
            if (requestCode == REQUEST_ITEM_COMBINE) {
                // After a successful combine the source entries are deleted; this relies on the
                // selection still holding them, which is why it is cleared only afterwards.
                diary.deleteEntries(selectionManager.getSelection());
                deselectAll();
            } else if (requestCode == REQUEST_ITEM_EDIT) {
                deselectAll();
            }

            // Move recently edited entries to proper location
            if (shouldShowTimes && shouldPreserveTimeOrder(getActivity())) {
                // The edited entry is repositioned only when times are shown and time order is
                // preserved; a result id of 0 skips repositioning.
                long entryId = EditActivity.entryIdFromResult(data);
                if (entryId != 0)
                    diary.repositionEntryByTime(entryId);
            }

            refreshData();
        }
    }

    /** UI **/
    private void showHint() {
        View hint = getView().findViewById(R.id.empty_diary_initial_instructions);
        // The hint shows only when this day has no entries and the whole diary is empty as well.
        hint.setVisibility(day.entries.size() == 0 && diary.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    private void updateTotals() {
        // Abort if day hasn't been loaded yet.
        if (day == null)
            return;

        // With nothing selected the panel shows the whole day's totals, inverted if the activity
        // says so; otherwise it shows the selection's totals, never inverted.
        if (selectionManager.getSelection().isEmpty()) {
            updateTotals(day.totals, getMainActivity().getInvertTotals());
        } else {
            updateTotals(day.totalsForSelection(selectionManager.getSelection()), false);
        }
    }

    private void updateTotals(List<FieldTotal> totals, boolean invertTotals) {
        ViewGroup panel = getView().findViewById(R.id.totalsPanel);
        // The activity's show-all-nutrients flag is passed on, so toggling it only takes effect on
        // the next totals update.
        TotalsView.updateTotals(totals, panel, LayoutInflater.from(getActivity()), invertTotals, getMainActivity().getShowAllNutrients());
    }


    private void animateSelectedTotalsIn() {
        View totalsPanel = getView().findViewById(R.id.totalsPanel);
        // Starting a selection grows the panel from zero height to full over 250 ms, while
        // clearing it fades the panel in instead, so the two totals modes look different.
        totalsPanel.setScaleY(0.0f);
        totalsPanel.animate().scaleY(1.0f).setDuration(250).start();
    }


    private void animateSelectedTotalsOut() {
        View totalsPanel = getView().findViewById(R.id.totalsPanel);
        totalsPanel.setAlpha(0.0f);
        totalsPanel.animate().alpha(1.0f).setDuration(250).start();
    }


    private void hideOverlay() {
        View overlay = getView().findViewById(R.id.loadingOverlay);
        overlay.setVisibility(View.GONE);
    }


    public void refreshData() {
        // Throws away the current result and loads the day again; onLoadFinished then rebinds the
        // list, totals, overlay and hint.
        LoaderManager.getInstance(this).restartLoader(dayIndex, null, dayLoaderCallbacks);
    }


    /**
     * Rebinds the visible rows from current adapter data without reloading the day.
     */
    public void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }


    /** Data set observer **/
    public final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateTotals();
        }


    };
}
