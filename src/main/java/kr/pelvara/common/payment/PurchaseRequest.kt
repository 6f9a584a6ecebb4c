/*
 * Immutable value holder for one purchase record: its identifiers, token, state flags, raw JSON
 * and signature.
 */
package kr.pelvara.common.payment

data class PurchaseRequest(
    val orderId: String,
    val packageName: String,
    val sku: String,
    val purchaseTime: Long,
    val purchaseToken: String,
    val purchaseState: Int,
    val developerPayload: String?,
    val acknowledged: Boolean,
    val autoRenewing: Boolean,
    val originalJson: String,
    val signature: String
)
