/* Stand-in for Google Play Billing (7.x API shape), which no open registry serves: a store with
 * nothing for sale and nothing bought, so the app stays unpaid. Only the members the app calls. */
package com.android.billingclient.api;

public final class ProductDetails {
    private OneTimePurchaseOfferDetails offer;

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private String formattedPrice;

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
