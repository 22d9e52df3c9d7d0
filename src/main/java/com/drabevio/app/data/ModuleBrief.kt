package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 模块简要信息. search_hint / count_unit 以 snake 风格字段名序列化.
 */
@Serializable
data class ModuleBrief(
    val key: String = "",
    val label: String = "",
    val page: String = "",
    @SerialName("search_hint") val searchHint: String = "",
    val group: String = "person",
    @SerialName("count_unit") val countUnit: String = "人",
)
