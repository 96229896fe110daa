/*
 * Common base for the app's screens: it applies the user's theme, inflates a toolbar layout and
 * installs the toolbar as the action bar with an Up arrow. Subclasses then fill the view with id
 * content, either by inflating a layout into it or by replacing it with a fragment. Up clicks go
 * through Activities.handleUpButton before the default handling. Editing screens can swap the
 * title bar for a custom cancel/done bar whose buttons call back into an
 * ActionbarCancelDoneCallback.
 */
package com.rarepebble.dietdiary;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.rarepebble.dietdiary.settings.Settings;

public class BaseActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, R.layout.activity_base_toolbar);
    }

    /**
     * Layouts without a view with id toolbar are allowed; they just get no support action bar from
     * here.
     */
    protected void onCreate(Bundle savedInstanceState, int layoutId) {
        // Needs to happen before super.onCreate();
        Settings.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(layoutId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setNestedContentView(int layoutId) {
        ViewGroup layout = findViewById(R.id.content);
        LayoutInflater.from(this).inflate(layoutId, layout);
    }

    /**
     * Uses commit, so the fragment is attached asynchronously rather than before this call
     * returns.
     */
    protected void setContentFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return Activities.handleUpButton(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Requires a support action bar, so the layout must have had a toolbar. The display options
     * mask shows the custom view and hides home and title.
     */
    protected void setupCancelDoneActionBar(final ActionbarCancelDoneCallback callback) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM |
                        ActionBar.DISPLAY_SHOW_HOME |
                        ActionBar.DISPLAY_SHOW_TITLE);
        @SuppressLint("InflateParams")
        View customActionBar = LayoutInflater.from(actionBar.getThemedContext())
                .inflate(R.layout.actionbar_discard_done, null);
        actionBar.setCustomView(customActionBar,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));
        View cancelButton = customActionBar.findViewById(R.id.actionbar_discard);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onActionbarCancel();
            }
        });
        View doneButton = customActionBar.findViewById(R.id.actionbar_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onActionbarDone();
            }
        });
    }

    /**
     * Must follow setupCancelDoneActionBar, because it reads the custom view installed there; a
     * layout with no label view is ignored.
     */
    protected void setActionBarDoneLabel(int stringResource) {
        ActionBar actionBar = getSupportActionBar();
        View customActionBar = actionBar.getCustomView();
        TextView doneText = customActionBar.findViewById(R.id.actionbarDoneText);
        if (doneText != null)
            doneText.setText(stringResource);
    }

    public interface ActionbarCancelDoneCallback {
        void onActionbarCancel();
        void onActionbarDone();
    }
}
