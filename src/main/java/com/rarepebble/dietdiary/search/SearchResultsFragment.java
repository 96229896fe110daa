/*
 * Lists foods whose names match the current search text, highlights the matched words, and keeps
 * the action-bar search box in step with the list. The search text comes from the launching intent
 * or from saved state. Each change in the box restarts the food loader. A finished load swaps its
 * cursor into the adapter, or shows an install prompt when no cursor arrives. A tap passes the row
 * id and name to SearchResultsActivity, which must be the host.
 */
package com.rarepebble.dietdiary.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.SearchBar;

public class SearchResultsFragment extends ListFragment {
    private static final String SEARCH_TERM_KEY = "searchTerm";

    private ResultsAdapter adapter;
    private int hitHighlightColour;
    private String searchTerms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        hitHighlightColour = getResources().getColor(R.color.search_hit_highlight);
        // Saved state takes priority over the intent, so text typed after launch survives
        // recreation; the "" default applies only when the saved bundle lacks the key.
        searchTerms = (savedInstanceState != null)
                ? savedInstanceState.getString(SEARCH_TERM_KEY, "")
                : requireActivity().getIntent().getStringExtra(SearchResultsActivity.SEARCH_TERM);
        LoaderManager.getInstance(this).initLoader(SearchResultsActivity.SEARCH_RESULT_LOADER_ID, null, searchResultCallbacks);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_search, menu);
        setUpSearchBar(menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ResultsAdapter(getActivity());
        setListAdapter(adapter);
        // Fast scroll helps with long result lists, such as the full food list an empty query
        // returns.
        getListView().setFastScrollEnabled(true);
    }

    public void onResume() {
        super.onResume();
        // Restarting on every resume reruns the query with the current terms when the screen comes
        // back.
        LoaderManager.getInstance(this).restartLoader(SearchResultsActivity.SEARCH_RESULT_LOADER_ID, null, searchResultCallbacks);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_TERM_KEY, searchTerms);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> searchResultCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
            return SearchLoader.forFoods(getActivity(), searchTerms);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            // CursorLoader delivers null when the content resolver returns no cursor, as happens
            // when no provider answers the URI.
            if (cursor == null) {
                startInstallPrompt();
            } else {
                // The empty text is built from the current terms and is shown only when the cursor
                // has no rows.
                final String text = String.format(getString(R.string.no_search_results_fmt), searchTerms);
                setEmptyText(text);
                setListShown(true);
                adapter.swapCursor(cursor);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // id is the row's _id, which forFoods aliases from ndb_no, so it serves as the food id for
        // the portion and nutrient queries.
        Cursor item = (Cursor) getListView().getAdapter().getItem(position);
        SearchResultsActivity activity = (SearchResultsActivity) requireActivity();
        activity.beginShowPortionPicker(id, item.getString(item.getColumnIndexOrThrow("name")));
    }

    private void setUpSearchBar(Menu menu) {
        MenuItem item = SearchBar.setUpSearch(getActivity(), menu, searchTerms,
                new SearchBar.Callback() {
                    @Override
                    public void onSearchBoxExpanded() {

                    }

                    @Override
                    public void onSearchBoxCollapsed() {
                        // Collapsing the search box ends the search screen rather than leaving an
                        // unfiltered list.
                        requireActivity().finish();
                    }

                    @Override
                    public void onSearchTextChanged(CharSequence query) {
                        // Each text change reruns the ranked query, and restartLoader drops
                        // results for the previous text.
                        searchTerms = query.toString();
                        LoaderManager.getInstance(SearchResultsFragment.this).restartLoader(
                                SearchResultsActivity.SEARCH_RESULT_LOADER_ID,
                                null,
                                searchResultCallbacks);
                    }
                });
        // Expanding the item opens the search box straight away with the current terms in it.
        MenuItemCompat.expandActionView(item);
    }

    private void startInstallPrompt() {
        // Post so the dialog is shown outside of the loader callback.
        new Handler().post(new Runnable() {
            public void run() {
                InstallPromptDialog.show(getParentFragmentManager());
            }
        });
    }

    private class ResultsAdapter extends CursorAdapter {
        /**
         * Starts with no cursor and no automatic requery; rows arrive through swapCursor.
         */
        public ResultsAdapter(Context context) {super(context, null, false);}

        private int nameColumn;

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // The column index is looked up once per cursor rather than once per row, and before
            // super.swapCursor so rows bound for the new cursor use it.
            nameColumn = cursor.getColumnIndex("name");
            return super.swapCursor(cursor);
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.food_list_item, parent, false);
        }

        public void bindView(View view, Context context, Cursor cursor) {
            TextView textView = view.findViewById(R.id.name);
            textView.setText(highlightMatches(cursor.getString(nameColumn)));
        }
    }

    CharSequence highlightMatches(String value) {
        if (searchTerms.isEmpty()) {
            return value;
        } else {
            SpannableStringBuilder highlighted = new SpannableStringBuilder(value);
            // Lowercasing both sides makes matching case-insensitive. The same word splitting as
            // the query ranking keeps the highlighted words in line with the scored words.
            String[] words = SearchLoader.cleanSplitWords(searchTerms.toLowerCase());
            final String lower = value.toLowerCase();
            for (String word : words) {
                // An empty word would match everywhere and never end the loop.
                if (word.isEmpty()) {
                    continue;
                }
                int p = 0;
                do {
                    // After a hit the search resumes at p + 1, so overlapping hits are all marked:
                    // "aa" in "aaa" gets spans 0–2 and 1–3. The loop ends when indexOf returns -1.
                    p = lower.indexOf(word, p);
                    if (p != -1) {
                        BackgroundColorSpan span = new BackgroundColorSpan(hitHighlightColour);
                        highlighted.setSpan(span, p, p + word.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        p += 1;
                    }
                } while (p != -1);
            }
            return highlighted;
        }
    }
}
