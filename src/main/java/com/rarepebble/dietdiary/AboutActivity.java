/*
 * Shows the about screen as a preference fragment loaded from an XML resource, and updates its
 * premium-features entry each time the fragment resumes. On resume it asks PurchaseStatus for the
 * current state. The listener then either removes the entry when premium is already owned, or
 * enables it and makes a tap open the purchase screen.
 */
package com.rarepebble.dietdiary;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.rarepebble.dietdiary.purchase.PurchaseActivity;
import com.rarepebble.dietdiary.purchase.PurchaseStatus;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentFragment(new SettingsFragment());
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.about);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Runs on every resume, so coming back from the purchase screen checks the status
            // again.
            PurchaseStatus.refresh(requireActivity(), new PurchaseStatus.Listener() {
                @Override
                public void onPurchaseStatusKnown(boolean havePremium) {
                    setPremiumFeatureListAvailability(havePremium);
                }
            });
        }

        /**
         * Does nothing when the resource has no entry under this key. Removal is from the root
         * screen, so the entry must be a direct child of it.
         */
        private void setPremiumFeatureListAvailability(boolean available) {
            Preference prefFeatures = findPreference("about_premium_features");
            if (prefFeatures != null) {
                if (available)
                    getPreferenceScreen().removePreference(prefFeatures);
                else {
                    prefFeatures.setEnabled(true);
                    prefFeatures.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            PurchaseActivity.start(getActivity(), 2);
                            return true;
                        }
                    });
                }
            }
        }
    }
}
