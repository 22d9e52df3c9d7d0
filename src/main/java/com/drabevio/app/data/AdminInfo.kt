/*
 * Holds one administrator account record that kotlinx.serialization converts to and from JSON,
 * mapping snake_case keys onto camelCase properties.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes.
 */
@Serializable
data class AdminInfo(
    val id: Int = 0,
    val username: String = "",
    val realname: String = "",
    val duty: String? = null,
    val role: String = "",
    val phone: String? = null,
    @SerialName("last_login_at") val lastLoginAt: String? = null,
    @SerialName("login_count") val loginCount: Int = 0,
    @SerialName("site_id") val siteId: Int = 0,
    @SerialName("site_name") val siteName: String = "",
    @SerialName("can_delete") val canDelete: Boolean = false
)
