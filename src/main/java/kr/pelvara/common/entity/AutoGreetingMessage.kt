/*
 * A greeting text with its row id in auto_greeting_message.
 */
package kr.pelvara.common.entity

data class AutoGreetingMessage(val id: Long?, val message: String)
