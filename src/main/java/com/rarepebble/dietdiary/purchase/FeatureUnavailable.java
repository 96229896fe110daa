/*
 * Tells the user a feature is unavailable. More info hands a new FeatureList and this dialog to
 * Dialogs.chainTo, while cancel finishes the host activity.
 */
package com.rarepebble.dietdiary.purchase;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.export.Dialogs;

public class FeatureUnavailable extends PurchaseDialogBase {

    public static void show(AppCompatActivity activity) {
        DialogFragment dialog = new FeatureUnavailable();
        dialog.show(activity.getSupportFragmentManager(), "FeatureUnavailable");
    }

    public FeatureUnavailable() {
        super(R.string.feature_unavailable, R.string.button_more_info, android.R.string.cancel);
    }

    @Override
    void onPositiveClick() {
        Dialogs.chainTo(new FeatureList(getActivity()), this);
    }
}
