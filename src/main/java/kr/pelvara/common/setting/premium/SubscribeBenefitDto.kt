package kr.pelvara.common.setting.premium

import java.util.Date

/**
 * The premium benefit text and the user's subscription state; expiredAt is the end of the paid
 * period.
 */
data class SubscribeBenefitDto(
    val benefitDescription: String,
    val state: SubscribeState,
    val expiredAt: Date?
)

enum class SubscribeState {
    ACTIVE,
    CANCEL,
    NONE
}
