/*
 * Serializable wrapper of setting groups, where an absent groups field decodes to an empty list.
 */
package com.drabevio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SettingPayload(
    val groups: List<SettingGroup> = emptyList()
)
