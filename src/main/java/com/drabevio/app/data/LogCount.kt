package com.drabevio.app.data

import kotlinx.serialization.Serializable

/**
 * 日志的分组计数：模块或动作及其数量。
 */
@Serializable
data class LogCount(
    val module: String? = null,
    val action: String? = null,
    val total: Int = 0,
) {
    /** 该项的展示标签（模块或动作） */
    val label: String get() = module ?: action ?: ""
}
