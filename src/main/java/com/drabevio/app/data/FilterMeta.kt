/*
 * Describes one serializable filter condition; every field has a default, so missing JSON keys
 * decode to empty strings, type "dict" and no options, and the computed flags read only type,
 * options and default.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 筛选条件定义。
 * 字典项用 [DictOption]；区间参数用 paramFrom/paramTo。
 */
@Serializable
data class FilterMeta(
    val key: String = "",
    val label: String = "",
    val type: String = "dict",
    val param: String = "",
    @SerialName("param_from") val paramFrom: String = "",
    @SerialName("param_to") val paramTo: String = "",
    val default: String = "",
    val options: List<DictOption> = emptyList(),
) {
    val isAge get() = type == "age"
    val isStatus get() = type == "status"
    val hasOptions get() = options.isNotEmpty()
    /**
     * A default made only of spaces counts as absent.
     */
    val hasDefault get() = default.isNotBlank()
}
