/*
 * Holds one user's profile and settings as an immutable value. Unread and premium default off,
 * while alarm, search and room-accept default on. avatarLink may be null.
 */
package kr.pelvara.common.ranchatuser

import kr.pelvara.common.Gender

data class RanchatUserDto(
    val ranchatUserId: Long,
    val point: Int,
    val gender: Gender,
    val freeUntilSeconds: Long,
    val nickname: String,
    val countryCode: String,
    val languageCode: String,
    val unReadMessage: Boolean = false,
    val useAlarm: Boolean = true,
    val useSearch: Boolean = true,
    val useAllowRoomAccept: Boolean = true,
    val premium: Boolean = false,
    val avatarLink: String?
)
