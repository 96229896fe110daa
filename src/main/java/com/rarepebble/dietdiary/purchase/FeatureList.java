/*
 * Dialog listing the purchasable features with Buy and Don't buy buttons. The message shows the
 * price when PurchaseStatus has one. Buy casts the host activity to PurchaseActivity and starts
 * the purchase, so this dialog must be shown from that activity.
 */
package com.rarepebble.dietdiary.purchase;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.rarepebble.dietdiary.R;

public class FeatureList extends PurchaseDialogBase {

    public static void show(AppCompatActivity activity) {
        DialogFragment dialog = new FeatureList(activity);
        dialog.show(activity.getSupportFragmentManager(), "FeatureList");
    }

    /**
     * A null price string selects the text without a price.
     */
    private static Spanned messageString(Context context) {
        if (PurchaseStatus.getPriceStr() == null)
            return Html.fromHtml(context.getResources().getString(R.string.purchase_feature_list_noprice));
        else
            return Html.fromHtml(context.getResources().getString(
                R.string.purchase_feature_list_pricefmt, PurchaseStatus.getPriceStr()));
    }

    public FeatureList(Context context) {
        super(messageString(context), R.string.button_buy, R.string.button_dont_buy);
    }

    @Override
    void onPositiveClick() {
        ((PurchaseActivity) getActivity()).startPurchase();
    }
}
