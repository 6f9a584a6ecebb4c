/*
 * Event classes for EventBus; subscribers pick each one by its class.
 */
package kr.pelvara.common.bus.event

class PointChangedEvent(val point: Int)

class DisconnectEvent

class PremiumEvent

class RefreshEvent

class RoomAllowEvent(val roomId: Long)
