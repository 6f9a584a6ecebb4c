/*
 * Carries only the product id of a subscription.
 */
package kr.pelvara.common.payment

data class SubscribeDto(
    val productId: String
)
