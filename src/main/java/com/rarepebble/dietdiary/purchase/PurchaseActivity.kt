package com.rarepebble.dietdiary.purchase

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.rarepebble.dietdiary.settings.Settings

/**
 * Invisible activity in charge of showing the correct purchase dialog and,
 * if a dialog is shown, starting the purchase of the premium features when
 * the user wishes to complete a purchase.
 *
 * Use [start] to trigger this activity.
 */
class PurchaseActivity : AppCompatActivity(), PurchaseStatus.PurchaseFlowListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Settings.applyTransparentTheme(this)

        // When the activity is recreated, the fragment manager restores any dialog already shown.
        // Running the entry point again would show a second copy.
        if (savedInstanceState != null) {
        	// Nothing to do: Any pending flow will be shown via the support fragment manager
            return
        }

        // Without the extra, the activity goes straight to checkout.
        val entryPoint = intent.getIntExtra(ENTRY_POINT_PARAM, ENTRY_POINT_CHECKOUT)
        // An unrecognised entry point shows no dialog.
        when (entryPoint) {
            ENTRY_POINT_CHECKOUT -> startPurchase()
            ENTRY_POINT_FEATURE_UNAVAILABLE -> FeatureUnavailable.show(this)
            ENTRY_POINT_FEATURE_UNAVAILABLE_WIDGET -> FeatureUnavailableWidget.show(this)
            ENTRY_POINT_FEATURE_LIST -> showFeatureList()
        }
    }

    fun showFeatureList() {
        // Decide whether to show the non-purchasing summary (which has a 'get' button)
        // or advice that a purchase is already in progress.
        if (PurchaseStatus.isPurchasePending) {
            FeaturesPurchasePending.show(this)
        } else {
            FeatureList.show(this)
        }
    }

    fun startPurchase() {
        PurchaseStatus.startPurchaseFlow(this, this)
    }

    /**
     * Only the purchased, pending and failed states lead to a further dialog. Any other state just
     * closes this invisible activity.
     */
    override fun onPurchaseExit(state: PurchaseStatus.State) {
        when (state) {
            PurchaseStatus.State.PURCHASED -> ThankYou.show(this)
            PurchaseStatus.State.PENDING -> ThankYouPending.show(this)
            PurchaseStatus.State.FAILED -> PurchaseSetupFailure.show(this)
            else -> finish()
        }
    }

    companion object {
        /** Start browsing the store screen ready to buy */
        const val ENTRY_POINT_CHECKOUT = 0
        /** Start looking at a feature that the user can't (but might buy) use */
        const val ENTRY_POINT_FEATURE_UNAVAILABLE = 1
        /** Start looking at a summary of the premium features */
        const val ENTRY_POINT_FEATURE_LIST = 2
        /** Start looking at an explanation that premium features are needed for this widget */
        const val ENTRY_POINT_FEATURE_UNAVAILABLE_WIDGET = 3

        @JvmStatic
        fun start(fromActivity: FragmentActivity, entryPoint: Int) {
            fromActivity.startActivity(
                Intent(fromActivity, PurchaseActivity::class.java)
                    .putExtra(ENTRY_POINT_PARAM, entryPoint))
        }

        /**
         * This key is shared by start() and onCreate().
         */
        private const val ENTRY_POINT_PARAM = "entryPoint"

        private const val REQUEST_PURCHASE = 1
    }
}
