/*
 * Holds one dictionary entry decoded by kotlinx.serialization, with @SerialName mapping snake_case
 * JSON keys onto the camelCase properties.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any absent key takes its default here: status becomes 1, while dictValue and remark become null.
 */
@Serializable
data class DictItem(
    val id: Int = 0,
    @SerialName("dict_type") val dictType: String = "",
    @SerialName("dict_code") val dictCode: String = "",
    @SerialName("dict_name") val dictName: String = "",
    @SerialName("dict_value") val dictValue: String? = null,
    @SerialName("sort_order") val sortOrder: Int = 0,
    val status: Int = 1,
    val remark: String? = null,
    @SerialName("type_label") val typeLabel: String = ""
)
