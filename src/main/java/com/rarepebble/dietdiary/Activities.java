package com.rarepebble.dietdiary;

import android.content.Context;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;

public class Activities {

    // Handles clicks on the Up button in the action bar
    // Returns whether the button was clicked or not.
    public static boolean handleUpButton(FragmentActivity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button. Use NavUtils to
            // navigate up one level when a parent activity is declared,
            // otherwise just finish.
            if (NavUtils.getParentActivityIntent(activity) != null)
                NavUtils.navigateUpFromSameTask(activity);
            else
                activity.finish();
            return true;
        } else
            return false;
    }

    /**
     * Sets the window's soft input state: visible when show is true, hidden otherwise.
     */
    public static void showKeyboardIf(FragmentActivity activity, boolean show) {
        int softInputMode;
        if (show)
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
        else
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
        activity.getWindow().setSoftInputMode(softInputMode);
    }

    public static void hideKeyboard(FragmentActivity activity) {
        InputMethodManager inputManager =
                (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide from, so nothing is done.
        if (inputManager != null && activity.getCurrentFocus() != null )
            inputManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
    }
}
