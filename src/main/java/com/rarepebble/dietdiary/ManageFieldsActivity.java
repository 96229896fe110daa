/*
 * Shows the diary's fields in a drag-to-reorder list and opens an editor for a new or tapped
 * field. The activity adds the fragment only when there is no saved state. The fragment takes the
 * shared Diary from the App, loads its fields through a loader into a drag list adapter, and on a
 * drop moves the field in the diary, moves the row in the adapter at once, then restarts the
 * loader so the list is rebuilt from the diary. Edits come back through onActivityResult, which
 * redraws the rows already held.
 */
package com.rarepebble.dietdiary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.mobeta.android.dslv.DragSortListView;
import com.rarepebble.dietdiary.loaders.DiaryFieldsLoader;
import com.rarepebble.dietdiary.model.Diary;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.util.DragListAdapter;

import java.util.List;

public class ManageFieldsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            setContentFragment(new ManageFieldsFragment());
        }
    }

    public static class ManageFieldsFragment extends ListFragment {
        private Diary diary;
        private DragSortListView listView;
        private Adapter adapter;

        /**
         * A drop with the same start and end position changes nothing. Otherwise the steps run in
         * a fixed order: the diary move, the adapter move so the row shows in place at once, and
         * then a loader restart so the list is rebuilt from the diary's stored order.
         */
        final DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (from != to) {
                    // Both items are read before moveNow runs, so from and to still index the list
                    // as it was before the drag. The diary is given each field's own position
                    // value, not the list index.
                    diary.moveField(adapter.getItem(from).position,
                                    adapter.getItem(to).position);
                    adapter.moveNow(from, to);
                    LoaderManager.getInstance(ManageFieldsFragment.this)
                            .restartLoader(0, null, loaderCallbacks);
                }
            }
        };

        private LoaderManager.LoaderCallbacks<List<Field>> loaderCallbacks =
                new LoaderManager.LoaderCallbacks<List<Field>>() {
                    @Override
                    public Loader<List<Field>> onCreateLoader(int id, Bundle args) {
                        // Uses the diary assigned in onCreate, which is set before initLoader
                        // runs.
                        return new DiaryFieldsLoader(getActivity(), diary);
                    }

                    @Override
                    public void onLoadFinished(Loader<List<Field>> loader, List<Field> data) {
                        adapter.update(data);
                        // Hides the loading overlay once data arrives. It uses getView(), so a
                        // finished load needs the fragment's view to exist.
                        getView().findViewById(R.id.loadingOverlay).setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoaderReset(Loader<List<Field>> loader) {
                        // Clears the adapter when the loader's data is released.
                        adapter.update(null);
                    }
                };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The diary and the adapter must both exist before initLoader. onCreateLoader reads
            // the diary and onLoadFinished writes to the adapter.
            diary = ((App) getActivity().getApplication()).getDiary();
            setListAdapter(adapter = new Adapter(getActivity()));
            LoaderManager.getInstance(this).initLoader(0, null, loaderCallbacks);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_manage_fields, container, false);
            listView = view.findViewById(android.R.id.list);
            // Reordering depends on this listener. Without it a drop has no effect on the diary.
            listView.setDropListener(dropListener);
            FloatingActionButtonView floatingActionButtonView = view.findViewById(R.id.floatingActionButton);
            floatingActionButtonView.showFloatingActionButton();
            floatingActionButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditingNewField();
                }
            });
            return view;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK) {
                // Only a RESULT_OK redraws the list. This uses the items the adapter already holds
                // and does not restart the loader.
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            // The id comes from Adapter.getItemId, so it is the field's id, not the row position.
            startEditingExistingField(id);
        }

        private void startEditingNewField() {
            // Both editor launches use request code 0, and onActivityResult does not check the
            // request code.
            startActivityForResult(new Intent(getActivity(), EditFieldActivity.class), 0);
        }

        /**
         * The EXISTING_FIELD_ID extra selects the field to edit. Without it, EditFieldActivity is
         * started for a new field.
         */
        private void startEditingExistingField(long id) {
            startActivityForResult(new Intent(getActivity(), EditFieldActivity.class)
                    .putExtra(EditFieldActivity.EXISTING_FIELD_ID, id), 0);
        }

        /**
         * Row ids are field ids, which is what onListItemClick passes to the editor. Each row's
         * text is the field's name with its units.
         */
        private static class Adapter extends DragListAdapter<Field> {

            public Adapter(Context context) {
                super(context);
            }

            @Override
            public long getItemId(int position) {
                return getItem(position).id;
            }

            @Override
            protected void bindView(View view, Field item) {
                ((TextView) view.findViewById(R.id.text)).setText(item.nameWithUnits());
            }

            @Override
            protected int getItemLayoutId() {
                return R.layout.field_list_item;
            }
        }
    }

}
