package kr.pelvara.common

import kr.pelvara.common.chatting.Message
import kr.pelvara.common.fcm.dto.ConnectFcmDto

/**
 * What ChattingPresenter asks a chat screen to show. Members that only one screen has do nothing
 * by default.
 */
interface ChatView {
    fun showTyping(message: String?)

    fun hideTyping()

    fun addMessage(message: Message)

    fun markMessagesRead()

    fun clearInput()

    fun applyState(status: ChattingActivity.ChattingState)

    fun getRefreshCallback(): () -> Unit

    fun showStranger(dto: ConnectFcmDto)

    fun collapseAttach()

    /**
     * True when a push without a room id belongs to this screen: the random chat takes those.
     */
    fun isUserIdMissing(userId: Long?) = false

    fun isCurrentRoom(roomId: Long?) = false

    fun clearMessages() {}

    fun hideKeyboard() {}

    fun onAttachClosed() {}

    fun onIdle() {}
}
