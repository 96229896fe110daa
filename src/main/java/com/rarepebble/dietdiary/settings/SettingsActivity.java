/*
 * Hosts the main preference screen in a fragment. It requests a backup on each pause and, once the
 * screen is finishing, marks it as a good moment for the feedback prompt. Switching the dark theme
 * recreates the activity at once. On each resume, some options are locked for users who have not
 * purchased.
 */
package com.rarepebble.dietdiary.settings;

import android.app.backup.BackupManager;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.rarepebble.dietdiary.BaseActivity;
import com.rarepebble.dietdiary.FeedbackActivity;
import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.purchase.PurchaseStatus;

/**
 * Activity for viewing and editing settings.
 */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on first creation; after a recreate the fragment manager restores the
        // existing fragment, so adding it again would stack duplicates.
        if (savedInstanceState == null) setContentFragment(new SettingsFragment());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Request back-up of changed settings
        BackupManager.dataChanged(this.getPackageName());

        // isFinishing is false for rotation or for being covered by another screen, so the prompt
        // is flagged only when the user leaves settings.
        if (isFinishing()) {
            FeedbackActivity.setIsGoodTimeToPrompt();
        }
    }

    private String summarizeSettings() {
        // Builds one word per option, with a leading "/" meaning off, for example "dark /inline
        // time /uptime tap:... ".
        return  (Settings.getThemeIsDark(this) ? "dark " : "/dark ") +
                (Settings.getShouldShowItemValuesInline(this) ? "inline " : "/inline ") +
                (Settings.getShouldShowTime(this) ? "time " : "/time ") +
                (Settings.shouldPreserveTimeOrder(this) ? "uptime " : "/uptime ") +
                ("tap:" + Settings.getTotalsTapFunction(this) + " ") +
                ("press:" + Settings.getTotalsLongPressFunction(this) + " ") +
                ("dbltap:" + Settings.getTotalsDoubleTapFunction(this) + " ") +
                (Settings.shouldAutomaticallySwitchToToday(this) ? "today " : "/today ");
    }


    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences);

            // Update theme when changed
            Preference pref = findPreference("pref_dark_theme");
            // Returning true lets the preference save the new value.
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    updateTheme((Boolean) newValue);
                    return true;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();

            // Check for payment on resume
            PurchaseStatus.refresh(requireActivity(), null);

            // Lock certain options if not purchased (dark theme, additional totals options,
            // and the widget settings)
            PurchaseStatus.lockInDemo(requireActivity(), (Preference) findPreference("pref_dark_theme"));
            // These calls run on every resume, so the lock state is applied again each time the
            // screen comes back to the front.
            PurchaseStatus.lockInDemo(requireActivity(), (Preference) findPreference("pref_total_press_option"));
            PurchaseStatus.lockInDemo(requireActivity(), (Preference) findPreference("pref_total_double_tap_option"));
            PurchaseStatus.lockInDemo(requireActivity(), (Preference) findPreference("pref_widget_settings"));
        }

        private void updateTheme(Boolean newValue) {
            // Uses newValue rather than the stored preference, because the change listener runs
            // before the preference saves the new value.
            requireActivity().getApplication().setTheme(newValue ? R.style.Theme_MyDark : R.style.Theme_MyLight);
            requireActivity().recreate();
        }
    }
}
