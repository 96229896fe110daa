/*
 * Error dialog shown when purchase setup fails. Its single OK button finishes the host activity.
 */
package com.rarepebble.dietdiary.purchase;

import androidx.appcompat.app.AppCompatActivity;

import com.rarepebble.dietdiary.R;

public class PurchaseSetupFailure extends PurchaseDialogBase {

    public PurchaseSetupFailure() {
        super(R.string.purchase_setup_failed, android.R.string.ok, 0);
    }

    public static void show(AppCompatActivity activity) {
        new PurchaseSetupFailure().show(activity.getSupportFragmentManager(), "PurchaseFailure");
    }

    @Override
    void onPositiveClick() {
        getActivity().finish();
    }
}
