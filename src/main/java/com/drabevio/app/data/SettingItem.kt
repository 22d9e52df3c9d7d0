/*
 * Describes one serializable setting entry, whose computed flags classify it from the type string
 * and admin number.
 */
package com.drabevio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SettingItem(
    val key: String = "",
    val label: String = "",
    val type: String = "text",
    val value: String = "",
    val min: Int? = null,
    val max: Int? = null,
    val admin: Int = 0,
    val options: List<SettingOption>? = null,
    val placeholder: String = "",
    val hint: String = ""
) {
    val isNumber: Boolean get() = type == "number"
    /**
     * A "select" whose options list is null or empty yields false here.
     */
    val isSelect: Boolean get() = type == "select" && options?.isNotEmpty() == true
    val isTextarea: Boolean get() = type == "textarea"
    /**
     * Only an admin value of exactly 1 gives true; any other number gives false.
     */
    val adminOnly: Boolean get() = admin == 1
}
