/*
 * Edits the widget appearance options while showing a live preview, with two sample widgets drawn
 * in the on-target and over-target colours. A registered preference listener redraws both previews
 * on any preference change. Users who have not purchased are sent to the purchase screen on first
 * creation, and their widget options are removed each time the screen pauses. All placed widgets
 * are redrawn on pause. The fragment enables the shadow and background options only for the
 * "modern" style.
 */
package com.rarepebble.dietdiary.settings;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.rarepebble.colorpicker.ColorPreference;
import com.rarepebble.dietdiary.BaseActivity;
import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.WidgetProvider;
import com.rarepebble.dietdiary.model.Field;
import com.rarepebble.dietdiary.model.FieldTotal;
import com.rarepebble.dietdiary.purchase.PurchaseActivity;
import com.rarepebble.dietdiary.purchase.PurchaseStatus;

/**
 * Activity for viewing and editing widget settings.
 */
public class WidgetSettingsActivity extends BaseActivity {
    /**
     * Held in a field so the registered listener stays referenced for as long as the activity
     * lives. It redraws on a change to any key, not only the widget ones.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    updateWidgetPreview();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_widget_settings);

        // The preview looks up R.id.widgetPreview1 and widgetPreview2, so it must run after the
        // layout has been set by the call above.
        updateWidgetPreview();

        if (savedInstanceState == null)
            setContentFragment(new WidgetSettingsFragment());

        // Removed again in onPause once the activity is finishing.
        Settings.prefs(this).registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        // Checked only on first creation, so rotating the screen does not reopen the purchase
        // screen.
        if (savedInstanceState == null)
            maybeShowLockedMessage();
    }

    private void maybeShowLockedMessage() {
        PurchaseStatus.refresh(this, new PurchaseStatus.Listener() {
            @Override
            public void onPurchaseStatusKnown(boolean purchasedWidgetOption) {
                if (!purchasedWidgetOption)
                    PurchaseActivity.start(WidgetSettingsActivity.this, 3);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // If there's no purchase, clear any settings.
        if (PurchaseStatus.isDemo())
            clearWidgetSettings();

        // Update existing widgets as we leave
        WidgetProvider.updateAll(getApplicationContext());

        if (isFinishing()) {
            Settings.prefs(this).unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PurchaseStatus.refresh(this, null);
    }

    public void clearWidgetSettings() {
        // Only appearance keys are removed; the per-widget field mappings stored under
        // widget_N_field are kept.
        Settings.prefs(this).edit()
                .remove(getString(R.string.pref_key_widget_style))
                .remove(getString(R.string.pref_key_widget_text_shadow))
                .remove(getString(R.string.pref_key_widget_colour_value_on_target))
                .remove(getString(R.string.pref_key_widget_colour_value_off_target))
                .remove(getString(R.string.pref_key_widget_colour_background_on_target))
                .remove(getString(R.string.pref_key_widget_colour_background_off_target))
                .remove(getString(R.string.pref_key_widget_colour_label_on_target))
                .remove(getString(R.string.pref_key_widget_colour_label_off_target))
                .apply();
    }

    private void updateWidgetPreview() {
        // Draw two widgets: on target and over target, to show all colours
        addWidget(R.id.widgetPreview1, true);
        addWidget(R.id.widgetPreview2, false);
    }

    private void addWidget(int widgetId, boolean onTarget) {
        String itemName = getString(R.string.widget_preview_nutrient);
        Field field = new Field(0L, 0, itemName, 0.0, 1000.0, 0.0, true, true, 0, "", 0);
        // 500 for the on-target preview and 1500 for the other, either side of the 1000.0 passed
        // to the sample field.
        double value = onTarget ? 500 : 1500;
        FieldTotal total = new FieldTotal(field, value);
        // The preview goes through the same drawWidget path as real widgets, so it shows exactly
        // what they will look like.
        RemoteViews remoteViews = WidgetProvider.drawWidget(getApplicationContext(), total, Settings.getWidgetSettings(this));
        View view = LayoutInflater.from(getApplicationContext()).inflate(remoteViews.getLayoutId(), null);

        ViewGroup parent = findViewById(widgetId);
        // Cleared first so that each redraw replaces the old preview instead of adding another
        // beside it.
        parent.removeAllViews();

        // Now that it's been inflated, we need to reapply to actually complete the widget change.
        parent.addView(view);
        // Inflating only builds the bare layout; reapply runs the RemoteViews actions, such as
        // texts and colours, on the inflated view.
        remoteViews.reapply(getApplicationContext(), view);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Request back-up of changed settings
        BackupManager.dataChanged(this.getPackageName());
    }

    private String summarizeSettings() {
        StringBuilder buf = new StringBuilder();
        SharedPreferences prefs = Settings.prefs(this);
        // The defaults here match those in WidgetSettings, so with nothing stored this gives
        // "modern shadow".
        buf.append(prefs.getString(getString(R.string.pref_key_widget_style), "modern"));
        buf.append(prefs.getBoolean(getString(R.string.pref_key_widget_text_shadow), true) ? " shadow" : " /shadow");
        return buf.toString();
    }

    public static class WidgetSettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.widget_preferences);

            // The summary shows the list's display label for the stored value, not the raw value.
            ListPreference widgetStyle = findPreference(getActivity().getString(R.string.pref_key_widget_style));
            widgetStyle.setSummary(widgetStyle.getEntry());
            widgetStyle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String style = newValue.toString();
                    // Set inside the listener so getEntry already returns the new label; without
                    // it the summary would lag one change behind.
                    widgetStyle.setValue(style);
                    widgetStyle.setSummary(widgetStyle.getEntry());
                    enableAppropriatePrefs(style);
                    return true;
                }
            });

            // Sets the enabled state from the stored style when the screen opens, before any
            // change.
            enableAppropriatePrefs(widgetStyle.getValue());
        }

        /**
         * Enable shadow and background preferences as appropriate - all depend on the "modern" style
         */
        private void enableAppropriatePrefs(String value) {
            // For "icon", "classic" or any other value, the shadow option and the background
            // colour category are disabled; lookupLayoutId uses the shadow flag only for "modern".
            boolean isModern = value.equals("modern");
            for (int keyId : new int[]{
                    R.string.pref_key_widget_text_shadow,
                    R.string.pref_key_category_widget_background_colour}) {
                findPreference(getString(keyId)).setEnabled(isModern);
            }
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // A ColorPreference opens its own picker dialog; every other preference type uses the
            // default dialog.
            if (preference instanceof ColorPreference) ((ColorPreference) preference).showDialog(this, 0);
            else super.onDisplayPreferenceDialog(preference);
        }
    }


}
