/*
 * Tracks whether the premium in-app product is owned and uses that to gate demo-mode controls.
 * Each billing operation builds a fresh BillingClient through instance, waits for the connection,
 * runs one query or flow in callbacks, and ends the connection on its normal paths. updateStatus
 * queries owned purchases, acknowledges a purchased one, sets the premium and pending flags, and
 * then caches the price. startPurchaseFlow launches the store flow, whose outcome reaches
 * PurchasesListener and returns to the caller as a State. The lockInDemo overloads mark controls
 * with a suffix and send their use to the purchase screen while isDemo holds.
 */
package com.rarepebble.dietdiary.purchase

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

private const val SKU_PREMIUM = "premium"

private const val TAG = "PurchaseStatus"
private const val PREMIUM_SKU = "premium"

object PurchaseStatus {
    /**
     * Appended to captions of locked controls; lockAwareCaption strips it again by its length of
     * two characters.
     */
    private const val lockedSuffix = " *"
    private val nullListener = object : Listener {
        override fun onPurchaseStatusKnown(isPurchased: Boolean) {}
    }

    /**
     * False until a billing result shows a PURCHASED purchase or ITEM_ALREADY_OWNED; isDemo is its
     * inverse.
     */
    @JvmStatic
    var isPremium = false
        private set
    @JvmStatic
    val isDemo get() = !isPremium
    @JvmStatic
    var isPurchasePending = false
        private set
    @JvmStatic
    var priceStr: String? = null
        private set

    /**
     * When already premium, answers at once on the calling thread with no billing contact.
     * Otherwise it answers only if the purchase query succeeds, because the failure path in
     * updateStatus never calls the listener.
     */
    @JvmStatic
    fun refresh(activity: FragmentActivity, listener: Listener?) {
        // The listener is always called back on the main thread.
        if (isPremium) {
            listener?.onPurchaseStatusKnown(true)
        } else {
            updateStatus(activity, object : Listener {
                override fun onPurchaseStatusKnown(isPurchased: Boolean) {
                    if (listener != null) {
                        // Posting to the activity's main looper runs the caller's listener on the
                        // main thread, whichever thread delivered the billing result.
                        val h = Handler(activity.mainLooper)
                        h.post { listener.onPurchaseStatusKnown(isPurchased) }
                    }
                }
            })
        }
    }

    @SuppressLint("LogNotTimber")
    private fun updateStatus(context: Context, listener: Listener) {
        getPurchases(context) { bc ->
            PurchasesResponseListener { result, purchases ->
                if (result.isOk) {
                    Log.d(TAG, purchases.toString())
                    // Returns true if any purchase is PURCHASED; the empty lambda ignores the
                    // acknowledgement result.
                    isPremium = acknowledgePurchases(bc, purchases) {}
                    // Runs after acknowledgePurchases has possibly cleared the pending flag. A
                    // list holding both a PURCHASED and a PENDING purchase therefore ends with
                    // isPremium and isPurchasePending both true.
                    if (havePending(purchases))
                        isPurchasePending = true

                    // Reported before the price query, so callers do not wait for the price.
                    listener.onPurchaseStatusKnown(isPremium)

                    // Lastly, query of product to get the price.
                    getPrice(bc) { priceStr = it; bc.endConnection() }
                } else {
                    Log.e(TAG, "Problem querying In-app Billing: $result")
                    bc.endConnection()
                }
            }
        }
    }

    /**
     * A null from the query is stored as priceStr, so a later status update queries again.
     */
    @JvmStatic
    private fun getPrice(bc: BillingClient, callback: (String?) -> Unit) {
        if (priceStr == null) {
            queryFirstProduct(bc) { productDetails ->
                val price = productDetails?.oneTimePurchaseOfferDetails?.formattedPrice
                callback(price)
            }
        } else {
            callback(priceStr)
        }
    }

    /**
     * Creates a new client per operation and calls back once setup finishes, even on failure, so
     * callers must check isReady. A non-null flowListener receives the outcome of a billing flow
     * started on this client.
     */
    private fun instance(context: Context, flowListener: PurchaseFlowListener?, callback: (BillingClient) -> Unit) {
        val listener = PurchasesListener(flowListener)
        val billingClient = BillingClient.newBuilder(context.applicationContext)
                .setListener(listener)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder()
                                .enableOneTimeProducts().build())
                .build()
        // Must be set before startConnection, because PurchasesListener ends the connection
        // through this lateinit field.
        listener.billingClient = billingClient
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.isFail)
                    Log.e(TAG, "Problem setting up In-app Billing: $result")
                callback(billingClient)
            }

            // Only logged; nothing reconnects, and the operation's callback has already run or
            // never will.
            override fun onBillingServiceDisconnected() {
                Log.w(TAG, "Billing Service disconnected")
            }
        })
    }

    /**
     * Queries only the premium INAPP product and passes its details, or null when the query fails
     * or returns nothing.
     */
    private fun queryFirstProduct(bc: BillingClient, callback: (ProductDetails?) -> Unit) {
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(PREMIUM_SKU)
                            .setProductType(ProductType.INAPP)
                            .build()
                    )
                )
                .build()

        bc.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.isOk && !productDetailsList.isNullOrEmpty()) {
                callback(productDetailsList.first())
            } else {
                Log.e(TAG, "Failed to fetch product details: $billingResult")
                callback(null)
            }
        }
    }

    internal fun havePending(purchases: List<Purchase>) =
            purchases.find { it.purchaseState == Purchase.PurchaseState.PENDING } != null

    /**
     * Looks only at the first PURCHASED purchase and sends an acknowledgement if it has none yet.
     * The listener is called only when an acknowledgement is sent. The return value is true as
     * soon as a PURCHASED purchase exists, before any acknowledgement completes.
     */
    @SuppressLint("LogNotTimber")
    internal fun acknowledgePurchases(bc: BillingClient, purchases: List<Purchase>, listener: AcknowledgePurchaseResponseListener): Boolean {
        return purchases.find { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.let {
            isPurchasePending = false
            if (!it.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(it.purchaseToken)
                        .build()

                bc.acknowledgePurchase(params, listener)
            }
            true
        } ?: false
    }

    /**
     * The listener factory receives the connected client, so the response handler can use it and
     * end its connection. If the client is not ready, no query runs.
     */
    private fun getPurchases(context: Context, listener: (BillingClient) -> PurchasesResponseListener) {
        val queryPurchasesParams =
            QueryPurchasesParams.newBuilder()
                .setProductType(ProductType.INAPP)
                .build()

        instance(context, null) { bc ->
            if (bc.isReady) {
                bc.queryPurchasesAsync(queryPurchasesParams, listener(bc))
            } else {
                Log.e(TAG, "Billing client unexpectedly not ready.")
            }
        }
    }

    @SuppressLint("LogNotTimber")
    @JvmStatic
    fun startPurchaseFlow(activity: Activity, listener: PurchaseFlowListener) {
        // Reports the state and then ends the connection.
        fun purchaseFlowReturn(listener: PurchaseFlowListener, bc: BillingClient, state: State) {
            listener.onPurchaseExit(state)
            bc.endConnection()
        }

        // Passing the flow listener lets PurchasesListener report the store flow's outcome to the
        // same caller.
        instance(activity, listener) { bc ->
            if (!bc.isReady) {
                Log.w(TAG, "bc not ready")
                purchaseFlowReturn(listener, bc, State.FAILED)
            } else {
                queryFirstProduct(bc) { productDetails ->
                    if (productDetails != null) {
                        val productDetailsParamsList = listOf(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                        )

                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()

                        // Checked again because the product query is asynchronous and the
                        // connection can drop in between.
                        if (bc.isReady) {
                            // An OK result only means the flow started; the outcome arrives later
                            // in PurchasesListener.onPurchasesUpdated.
                            val resultCode = bc.launchBillingFlow(activity, billingFlowParams)
                            if (!resultCode.isOk) {
                                Log.w(TAG, "launchBillingFlow returned $resultCode")
                                when (resultCode.responseCode) {
                                    // Cancelling or already owning the product yields OTHER, which
                                    // PurchaseActivity handles by finishing.
                                    BillingResponseCode.USER_CANCELED,
                                    BillingResponseCode.ITEM_ALREADY_OWNED -> purchaseFlowReturn(listener, bc, State.OTHER)

                                    BillingResponseCode.ITEM_UNAVAILABLE -> purchaseFlowReturn(listener, bc, State.FAILED)

                                    // Other codes leave the flow without reporting back.
                                    else -> {}
                                }
                            }
                        } else {
                            Log.w(TAG, "bc not ready?")
                            purchaseFlowReturn(listener, bc, State.FAILED)
                        }
                    } else
                        purchaseFlowReturn(listener, bc, State.FAILED)
                }
            }
        }
    }

    @SuppressLint("LogNotTimber")
    // Consumes the purchase, so the device goes back to demo mode.
    fun TEST_consumePurchase(activity: FragmentActivity) {
        getPurchases(activity) { bc ->
            PurchasesResponseListener { result, purchases ->
                if (result.isOk && purchases.isNotEmpty()) {
                    // Consumes only the first PURCHASED purchase; if none exists, the connection
                    // is simply ended.
                    purchases.find { it.purchaseState == Purchase.PurchaseState.PURCHASED }?.let {
                        val consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(it.purchaseToken)
                                .build()
                        bc.consumeAsync(consumeParams) { result, _ ->
                            Log.d(TAG, "Consume finished: $result")
                            isPremium = false
                            activity.invalidateOptionsMenu()
                            bc.endConnection()
                        }
                    } ?: run {
                        bc.endConnection()
                    }
                } else {
                    bc.endConnection()
                }
            }
        }
    }

    /**
     * Any code other than OK counts as failure, so isFail is always the negation of isOk.
     */
    internal val BillingResult.isOk get() = responseCode == BillingResponseCode.OK
    internal val BillingResult.isFail get() = responseCode != BillingResponseCode.OK

    /**
     * In demo mode a tap is reverted and opens the purchase screen; 1 is
     * ENTRY_POINT_FEATURE_UNAVAILABLE. After premium is gained, the first change installs
     * realCheckChangedListener permanently and forwards that change to it. When not in demo mode,
     * the caller's listener is left to the caller.
     */
    @JvmStatic
    fun lockInDemo(activity: FragmentActivity, checkbox: CheckBox, realCheckChangedListener: CompoundButton.OnCheckedChangeListener) {
        markDemoControlText(checkbox)
        if (isDemo) {
            checkbox.setOnCheckedChangeListener { button, isChecked ->
                if (isDemo) {
                    // Undo the change and offer the upgrade instead.
                    button.isChecked = !isChecked
                    PurchaseActivity.start(activity, 1)
                } else {
                    button.setOnCheckedChangeListener(realCheckChangedListener)
                    realCheckChangedListener.onCheckedChanged(button, isChecked)
                }
            }
        }
    }

    @JvmStatic
    fun lockInDemo(activity: FragmentActivity, preference: Preference) {
        markDemoControlText(preference)
        if (isDemo) {
            // Captured before being replaced, so it can be restored once premium.
            val realListener = preference.onPreferenceChangeListener
            preference.setOnPreferenceChangeListener { p, newValue ->
                if (isDemo) {
                    if (wantsToChangeValue(newValue, p))
                        PurchaseActivity.start(activity, 1)
                    // Returning false rejects the change, so the stored value stays as it was.
                    false
                } else {
                    preference.onPreferenceChangeListener = realListener
                    // With no original listener, the change is accepted.
                    realListener == null || realListener.onPreferenceChange(preference, newValue)
                }
            }
        }
    }

    /**
     * Reselecting a ListPreference's current value is not a change, so it does not open the
     * purchase screen.
     */
    private fun wantsToChangeValue(newValue: Any, p: Preference) =
            !(p is ListPreference && p.value == newValue)

    @JvmStatic
    fun lockInDemo(activity: FragmentActivity, button: TextView) {
        markDemoControlText(button)
        if (isDemo) {
            // Only in demo mode is the click replaced; a premium user keeps whatever listener the
            // caller set.
            button.setOnClickListener { PurchaseActivity.start(activity, 1) }
        }
    }

    @JvmStatic
    fun lockInDemo(activity: FragmentActivity, item: MenuItem) {
        markDemoControlText(item)
        if (isDemo) {
            item.setOnMenuItemClickListener {
                PurchaseActivity.start(activity, 1)
                true
            }
        }
    }

    /**
     * The identity check skips the assignment when lockAwareCaption returned the same object.
     */
    private fun markDemoControlText(v: TextView) {
        val text = v.text
        val caption = lockAwareCaption(text)
        if (caption !== text)
            v.text = caption
    }

    private fun markDemoControlText(preference: Preference) {
        val title = preference.title
        val caption = lockAwareCaption(title)
        if (caption !== title)
            preference.title = caption
    }

    private fun markDemoControlText(item: MenuItem) {
        val title = item.title
        val caption = lockAwareCaption(title)
        if (caption !== title)
            item.title = caption
    }

    // Adds the locked suffix in demo mode and removes it once premium.
    private fun lockAwareCaption(currentCaption: CharSequence?): CharSequence? {
        // For example, "Weight" in demo mode becomes "Weight *". Once premium, "Weight *" (8
        // characters) is cut to its first 6, giving "Weight". Anything else is returned unchanged.
        val isMarked = currentCaption.toString().endsWith(lockedSuffix)
        return if (isMarked && isPremium)
            currentCaption!!.subSequence(0, currentCaption.length - lockedSuffix.length)
        else if (!isMarked && isDemo)
            "$currentCaption$lockedSuffix"
        else
            currentCaption
    }

    interface Listener {
        fun onPurchaseStatusKnown(isPurchased: Boolean)
    }

    /**
     * Outcome of a purchase flow as passed to PurchaseFlowListener.onPurchaseExit.
     */
    enum class State {
        PURCHASED,
        PENDING,
        FAILED,
        OTHER
    }

    interface PurchaseFlowListener {
        fun onPurchaseExit(state: State)
    }

    /**
     * Receives purchase updates for one client. flowListener is null for status and consume
     * queries, so those report nothing through it.
     */
    private class PurchasesListener(val flowListener: PurchaseFlowListener?) : PurchasesUpdatedListener {
        lateinit var billingClient: BillingClient

        private fun purchaseFlowReturn(state: State) {
            flowListener?.onPurchaseExit(state)
            billingClient.endConnection()
        }

        override fun onPurchasesUpdated(puResult: BillingResult, purchases: List<Purchase>?) {
            Log.d(TAG, "Purchase update: $puResult, $purchases")
            val listener = this

            when (puResult.responseCode) {
                BillingResponseCode.OK -> {
                    if (!purchases.isNullOrEmpty() && billingClient != null) {
                        // When an acknowledgement is sent, PURCHASED or FAILED is reported from
                        // its callback.
                        isPremium = acknowledgePurchases(billingClient, purchases) { apResult ->
                            if (apResult.isOk) {
                                listener.purchaseFlowReturn(State.PURCHASED)
                            } else {
                                Log.e(TAG, "Failed acknowledging purchase: $apResult")
                                listener.purchaseFlowReturn(State.FAILED)
                            }
                        }
                        // With no PURCHASED purchase, a PENDING one yields PENDING; otherwise
                        // OTHER is reported.
                        if (!isPremium) {
                            if (havePending(purchases)) {
                                isPurchasePending = true
                                purchaseFlowReturn(State.PENDING)
                            } else {
                                purchaseFlowReturn(State.OTHER)
                            }
                        }
                    }
                }
                BillingResponseCode.USER_CANCELED -> {
                    // Nothing to do / warn.
                    purchaseFlowReturn(State.OTHER)
                }
                // The listener runs before isPremium is set to true.
                BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    purchaseFlowReturn(State.OTHER)
                    isPremium = true
                }

                else -> {
                    // Any other response code, such as a service error, is reported as FAILED.
                    purchaseFlowReturn(State.FAILED)
                    Log.e(TAG, "Problem querying purchase: $puResult")
                }
            }
        }
    }
}
