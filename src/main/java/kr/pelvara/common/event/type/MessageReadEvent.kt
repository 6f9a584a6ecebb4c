/*
 * An event class with no data; its type alone is the signal.
 */
package kr.pelvara.common.event.type

class MessageReadEvent
