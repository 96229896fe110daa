/*
 * Notice that a purchase is pending. Passing 0 as the negative id gives a single OK button, which
 * finishes the host activity.
 */
package com.rarepebble.dietdiary.purchase;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.rarepebble.dietdiary.R;

public class FeaturesPurchasePending extends PurchaseDialogBase {

    public static void show(AppCompatActivity activity) {
        DialogFragment featuresPurchasePending = new FeaturesPurchasePending();
        featuresPurchasePending.show(activity.getSupportFragmentManager(), "FeaturesPurchasePending");
    }

    public FeaturesPurchasePending() {
        super(R.string.purchase_pending, android.R.string.ok, 0);
    }

    @Override
    void onPositiveClick() {
        getActivity().finish();
    }
}
