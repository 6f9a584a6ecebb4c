// Stand-in for Google Play Billing (the Play Store cannot be had here), with the members the app
// calls. It connects, reports the products it is given (products: id -> price) and answers every
// purchase unpaid (pending) unless a test's own call sets `paid`.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

class SkuDetails(val sku: String, val price: String, val type: String)

class SkuDetailsParams(val type: String, val skus: List<String>) {
    class Builder {
        private var type = ""
        private var skus = listOf<String>()
        fun setType(type: String) = apply { this.type = type }
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun build() = SkuDetailsParams(type, skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private lateinit var skuDetails: SkuDetails
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class Purchase(
    val orderId: String, val packageName: String, val skus: List<String>, val purchaseTime: Long, val purchaseToken: String,
    val purchaseState: Int, val developerPayload: String, val isAcknowledged: Boolean, val isAutoRenewing: Boolean,
    val originalJson: String, val signature: String
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?)
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

class BillingClient private constructor(private val context: Context, private val listener: PurchasesUpdatedListener) {
    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        /**
         * Ignored here; the real builder requires this call before build.
         */
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        /**
         * Without setListener this throws NullPointerException, where the real builder throws
         * IllegalArgumentException.
         */
        fun build() = BillingClient(context, listener!!)
    }

    object BillingResponseCode {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    private val main = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        // Setup always finishes with setupResponseCode and never disconnects, unlike the real
        // client, which binds to the Play Store service.
        main.post { listener.onBillingSetupFinished(BillingResult(setupResponseCode)) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        val details = params.skus.mapNotNull { sku -> products[sku]?.let { SkuDetails(sku, it, params.type) } }
        main.post { listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    /**
     * No purchase screen is shown, unlike the real client: the purchase goes straight to the
     * listener, pending unless paid is set.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails.sku
        val order = ++orders
        val purchase = Purchase("order-$order", context.packageName, listOf(sku), System.currentTimeMillis(), "token-$order",
            if (paid) Purchase.PurchaseState.PURCHASED else Purchase.PurchaseState.PENDING, "", false,
            params.skuDetails.type == SkuType.SUBS, "{\"productId\":\"$sku\"}", "")
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase)) }
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        @JvmField
        val products = LinkedHashMap<String, String>()

        @JvmField
        var paid = false

        @JvmField
        var setupResponseCode = BillingResponseCode.OK

        private var orders = 0

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
