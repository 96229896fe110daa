/*
 * Like FeatureUnavailable but with the widget settings message. More info goes to FeatureList
 * through Dialogs.chainTo, and OK is the negative button, which finishes the activity.
 */
package com.rarepebble.dietdiary.purchase;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.rarepebble.dietdiary.R;
import com.rarepebble.dietdiary.export.Dialogs;

public class FeatureUnavailableWidget extends PurchaseDialogBase {

    public static void show(AppCompatActivity activity) {
        DialogFragment dialog = new FeatureUnavailableWidget();
        dialog.show(activity.getSupportFragmentManager(), "FeatureUnavailableWidget");
    }

    public FeatureUnavailableWidget() {
        super(R.string.feature_unavailable_widget_settings, R.string.button_more_info, android.R.string.ok);
    }

    @Override
    void onPositiveClick() {
        Dialogs.chainTo(new FeatureList(getActivity()), this);
    }
}
