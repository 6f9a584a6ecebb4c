/*
 * Pairs a sellable item's name, price text and billing SkuDetails with a numeric amount and a type
 * string.
 */
package kr.pelvara.common.payment

import com.android.billingclient.api.SkuDetails
import java.text.NumberFormat

data class SkuItemDto(
    val skuName: String,
    var price: String,
    var skuDetails: SkuDetails,
    val amount: Int,
    val type: String

) {
    val formatAmount: String
        get() {
            // Uses the default locale's grouping, so 1000 becomes "1,000" in US English.
            val df = NumberFormat.getInstance()
            return df.format(amount)
        }

    fun isTimeType(): Boolean {
        return "TIME" == type
    }
}
