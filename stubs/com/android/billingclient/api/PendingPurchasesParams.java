/* Stand-in for Google Play Billing (7.x API shape), which no open registry serves: a store with
 * nothing for sale and nothing bought, so the app stays unpaid. Only the members the app calls. */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
