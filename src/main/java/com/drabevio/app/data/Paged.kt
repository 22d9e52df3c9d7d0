package com.drabevio.app.data

/**
 * 分页结果: 条目列表 items 与数量 count.
 */
data class Paged<T>(val items: List<T>, val count: Int)
