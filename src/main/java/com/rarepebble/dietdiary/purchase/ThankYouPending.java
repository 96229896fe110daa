/*
 * Thanks for a purchase that is still pending. Its single OK button finishes the host activity.
 */
package com.rarepebble.dietdiary.purchase;

import androidx.appcompat.app.AppCompatActivity;

import com.rarepebble.dietdiary.R;

public class ThankYouPending extends PurchaseDialogBase {

    public ThankYouPending() {
        super(R.string.thanks_purchase_pending, android.R.string.ok, 0);
    }

    public static void show(AppCompatActivity activity) {
        new ThankYouPending().show(activity.getSupportFragmentManager(), "ThankYou");
    }

    @Override
    void onPositiveClick() {
        getActivity().finish();
    }
}
