/*
 * Serializable description of one field with a default for every property; the getters derive
 * checks from type and options.
 */
package com.drabevio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FieldMeta(
    val field: String = "",
    val title: String = "",
    val type: String = "text",
    val required: Boolean = false,
    val readonly: Boolean = false,
    val hint: String? = null,
    val options: List<DictOption> = emptyList(),
    val keyboard: String? = null,
    val multiline: Boolean = false,
) {
    /**
     * Exact string match, so the default text type counts as neither date nor number.
     */
    val isDate: Boolean get() = type == "date"
    val isNumber: Boolean get() = type == "number"
    val hasOptions: Boolean get() = options.isNotEmpty()
}
