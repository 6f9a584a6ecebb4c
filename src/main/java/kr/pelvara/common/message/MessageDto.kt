package kr.pelvara.common.message

import kr.pelvara.common.Gender
import java.util.Date

/**
 * A mail in the mailbox; userId, nickname, gender and avatarLink are its sender's.
 */
data class MessageDto(
    val messageId: Long,
    val userId: Long,
    val nickname: String,
    val gender: Gender,
    val avatarLink: String?,
    val content: String,
    val createdAt: Date
)
