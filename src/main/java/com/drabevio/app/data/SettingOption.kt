/*
 * Serializable value and label pair, where missing fields decode as empty strings.
 */
package com.drabevio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SettingOption(
    val value: String = "",
    val label: String = ""
)
