package kr.pelvara.common.ranchatuser

/**
 * What a face talk and a voice talk cost, in points.
 */
data class PointPriceDto(val faceTalkPrice: Int, val voiceTalkPrice: Int)
