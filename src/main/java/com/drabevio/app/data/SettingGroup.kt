/*
 * Holds a named group of setting items for kotlinx.serialization.
 */
package com.drabevio.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults on every field let decoding succeed when fields are absent.
 */
@Serializable
data class SettingGroup(
    val name: String = "",
    val title: String = "",
    val desc: String = "",
    val site: Int = 0,
    val items: List<SettingItem> = emptyList()
)
