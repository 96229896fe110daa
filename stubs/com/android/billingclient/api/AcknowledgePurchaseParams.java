/* Stand-in for Google Play Billing (7.x API shape), which no open registry serves: a store with
 * nothing for sale and nothing bought, so the app stays unpaid. Only the members the app calls. */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
