package kr.pelvara.common.http

/**
 * One page of items; hasMore tells that an older page may follow.
 */
class PageResult<T>(val items: List<T>, val isLast: Boolean, val hasMore: Boolean)
