/*
 * Purchase-complete thanks, with a single OK button that closes the host activity.
 */
package com.rarepebble.dietdiary.purchase;

import androidx.appcompat.app.AppCompatActivity;

import com.rarepebble.dietdiary.R;

public class ThankYou extends PurchaseDialogBase {

    public ThankYou() {
        super(R.string.thanks_for_buying, android.R.string.ok, 0);
    }

    public static void show(AppCompatActivity activity) {
        new ThankYou().show(activity.getSupportFragmentManager(), "ThankYou");
    }

    @Override
    void onPositiveClick() {
        getActivity().finish();
    }
}
