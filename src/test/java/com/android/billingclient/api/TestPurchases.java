package com.android.billingclient.api;

import com.rarepebble.dietdiary.purchase.PurchaseStatus;

/**
 * For tests alone: makes the billing stand-in own the premium purchase, or own nothing again.
 */
public final class TestPurchases {
    private TestPurchases() {
    }

    /** The app sees it at its next purchase status check (the day screen's start, for one). */
    public static void setPaid() {
        BillingClient.owned.add(new Purchase(BillingClient.ProductType.INAPP, "test-token", Purchase.PurchaseState.PURCHASED));
    }

    /** Back to unpaid: the stand-in owns nothing and the app forgets what it learnt. */
    public static void reset() throws ReflectiveOperationException {
        BillingClient.owned.clear();
        java.lang.reflect.Field premium = PurchaseStatus.class.getDeclaredField("isPremium");
        premium.setAccessible(true);
        premium.setBoolean(null, false);
    }
}
