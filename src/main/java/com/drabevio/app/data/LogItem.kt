/*
 * Log entry model that kotlinx.serialization reads from JSON.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object with a missing key still decodes, and the
 * admin_name and created_at keys map to camelCase properties.
 */
@Serializable
data class LogItem(
    val id: Int = 0,
    @SerialName("admin_name") val adminName: String = "",
    val module: String = "",
    val action: String = "",
    val detail: String = "",
    val ip: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
