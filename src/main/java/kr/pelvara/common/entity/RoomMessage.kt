/*
 * One message row with its id, its room and a changeable read flag; Body keeps the stored columns
 * and tells the partner's rows by their OTHER_ prefix.
 */
package kr.pelvara.common.entity

/**
 * A stored message of a friend room.
 */
class RoomMessage(val id: Long, val roomId: Long, val body: Body, private var read: Boolean) {
    fun isRead() = read

    fun setRead(read: Boolean) {
        this.read = read
    }

    class Body(val type: String, val text: String?, val mediaPath: String?, val callId: String?, val createdAt: Long?) {
        val otherMessage: Boolean
            get() = type.startsWith("OTHER_")
    }
}
