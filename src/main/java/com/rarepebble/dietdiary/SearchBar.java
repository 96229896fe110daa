/*
 * Wires a menu's search action view. It fills the text box with the starting filter and shows the
 * clear button only when there is text. It reports expand, collapse and each text change to the
 * Callback. Collapsing hides the keyboard and clears the box, which reports empty text through
 * onSearchTextChanged before onSearchBoxCollapsed runs. Expanding defers focus and the keyboard
 * request to the view's message queue. It returns the menu item so the caller can expand it.
 */
package com.rarepebble.dietdiary;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.rarepebble.dietdiary.util.NoActionMode;
import com.rarepebble.dietdiary.util.TextChangedWatcher;

public class SearchBar {

    public interface Callback {
        void onSearchBoxExpanded();

        void onSearchBoxCollapsed();

        void onSearchTextChanged(CharSequence text);
    }

    public static MenuItem setUpSearch(final FragmentActivity activity,
                                       Menu menu,
                                       String initialFilterText,
                                       final Callback callback) {
        // The menu must contain R.id.search with an action view that holds searchText and
        // clearSearchButton.
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        ViewGroup searchView = (ViewGroup) MenuItemCompat.getActionView(searchMenuItem);
        final EditText searchText = searchView.findViewById(R.id.searchText);
        final View clearSearchButton = searchView.findViewById(R.id.clearSearchButton);

        // Runs before the text watcher is added, so the starting text is not reported as a change.
        searchText.setText(initialFilterText);
        // Puts the cursor at the end; for "egg" the selection index is 3.
        searchText.setSelection(initialFilterText.length());
        clearSearchButton.setVisibility(initialFilterText.length() > 0 ? View.VISIBLE : View.GONE);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the watcher, which hides this button and reports empty
                // text.
                searchText.setText("");
            }
        });
        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                                                 new MenuItemCompat.OnActionExpandListener() {
                                                     public boolean onMenuItemActionCollapse(
                                                             MenuItem item) {
                                                         // Clearing the text reports an empty filter first,
                                                         // so the caller's list is unfiltered before
                                                         // onSearchBoxCollapsed runs.
                                                         Activities.hideKeyboard(activity);
                                                         searchText.setText("");
                                                         callback.onSearchBoxCollapsed();
                                                         return true;
                                                     }

                                                     @Override
                                                     public boolean onMenuItemActionExpand(
                                                             MenuItem item) {
                                                         // Posted so the focus and keyboard request run after
                                                         // the expand handling returns.
                                                         searchText.post(new Runnable() {
                                                             @Override
                                                             public void run() {
                                                                 searchText.requestFocus();
                                                                 try {
                                                                     InputMethodManager imm =
                                                                             (InputMethodManager) activity.getSystemService(
                                                                                     Activity.INPUT_METHOD_SERVICE);
                                                                     imm.showSoftInput(searchText,
                                                                                       0);
                                                                 } catch (NullPointerException npe) {
                                                                     // Don't care.
                                                                 }
                                                             }
                                                         });
                                                         callback.onSearchBoxExpanded();
                                                         return true;
                                                     }
                                                 });
        searchText.setCustomSelectionActionModeCallback(new NoActionMode());
        searchText.addTextChangedListener(new TextChangedWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, so the button tracks whether the box is empty.
                clearSearchButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                callback.onSearchTextChanged(s);
            }
        });
        return searchMenuItem;
    }
}
