/*
 * Connects to the store's billing client and asks the server for its products, then looks up each
 * product's store details before listing it. Rows appear in the order the store answers. A row's
 * position indexes items because the adapter is rebuilt from items each time. Tapping a row starts
 * the store's purchase flow, and the store's update callback forwards each purchased item to the
 * server.
 */
package kr.pelvara.common.payment

import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.util.ApiClient
import kr.pelvara.common.util.ToastUtils
import kr.pelvara.common.util.process
import kr.pelvara.common.util.subscribeWithContext

/**
 * Lists the server's products with their store prices, buys one through the store, and sends each
 * completed purchase to the server.
 */
class PaymentActivity : RxAppCompatActivity(), PurchasesUpdatedListener {
    private lateinit var billingClient: BillingClient
    private val items = mutableListOf<SkuItemDto>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        setTitle(R.string.payment)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Rows exist only after setup and a details lookup have succeeded, so billingClient is
        // already built when a click arrives.
        findViewById<ListView>(R.id.listViewProduct).setOnItemClickListener { _, _, position, _ ->
            billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(items[position].skuDetails).build())
        }
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any setup response other than OK closes the screen, since no price can be
                // queried and nothing can be bought.
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    ToastUtils.show(this@PaymentActivity, R.string.cannot_buy, 0, 2, null)
                    finish()
                    return
                }
                ApiClient.getService().getProducts().process(this@PaymentActivity, { products -> products.forEach(::addPrice) })
            }

            override fun onBillingServiceDisconnected() {
                // Reconnects with this same listener, so a later successful setup runs its OK
                // branch again.
                billingClient.startConnection(this)
            }
        })
    }

    /**
     * A TIME product is a subscription; the others are bought once.
     */
    private fun addPrice(product: SkuItemDto) {
        val type = if (product.isTimeType()) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP
        val params = SkuDetailsParams.newBuilder().setType(type).setSkusList(listOf(product.skuName)).build()
        billingClient.querySkuDetailsAsync(params) { _, details ->
            val found = details?.firstOrNull() ?: return@querySkuDetailsAsync
            // A product the store does not know, with null or empty details, returns before this
            // point and is never listed.
            product.skuDetails = found
            product.price = found.price
            items += product
            // Builds a new adapter from all items so far; for example, after the third answer the
            // list shows three rows.
            findViewById<ListView>(R.id.listViewProduct).adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items.map {
                getString(if (it.isTimeType()) R.string.product_days else R.string.product_points, it.formatAmount, it.price)
            })
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A null list sends nothing, and purchases in a pending or other state are skipped. The
        // billingResult is not read.
        purchases.orEmpty().filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.forEach {
            // Only the first SKU of each purchase goes to the server.
            val request = PurchaseRequest(it.orderId, it.packageName, it.skus[0], it.purchaseTime, it.purchaseToken, it.purchaseState,
                it.developerPayload, it.isAcknowledged, it.isAutoRenewing, it.originalJson, it.signature)
            // Each purchase is sent on its own and shows its own toast when the server accepts it.
            ApiClient.getService().sendPurchase(request).subscribeWithContext(this) {
                Toast.makeText(this, R.string.purchase_completed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != android.R.id.home) return super.onOptionsItemSelected(item)
        finish()
        return true
    }
}
