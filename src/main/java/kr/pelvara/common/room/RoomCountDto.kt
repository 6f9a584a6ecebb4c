/*
 * Holds a number of rooms as the server reports it.
 */
package kr.pelvara.common.room

data class RoomCountDto(val roomCount: Long)
