package kr.pelvara.common.room

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kr.pelvara.common.Gender

/**
 * A friend room: the friend's data, and whether the invited side allowed it. master is true on the
 * side that invited.
 */
@Parcelize
data class RoomDto(
    val roomId: Long,
    val userId: Long,
    val nickname: String,
    val avatarLink: String?,
    val gender: Gender,
    val otherFcmToken: String?,
    val otherClientType: String?,
    var allow: Boolean,
    val master: Boolean
) : Parcelable
