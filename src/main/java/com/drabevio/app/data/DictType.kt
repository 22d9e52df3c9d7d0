/*
 * Serializable record whose JSON key dict_type maps to dictType; any field missing from the input
 * falls back to its default.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DictType(
    @SerialName("dict_type") val dictType: String = "",
    val label: String = "",
    val total: Int = 0,
    val enabled: Int = 0,
)
