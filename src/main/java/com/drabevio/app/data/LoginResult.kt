/*
 * Models a login response decoded from JSON; snake_case keys map to properties, and defaults cover
 * missing keys.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResult(
    val token: String = "",
    @SerialName("expires_in") val expiresIn: Long = 0,
    val admin: AdminInfo? = null,
    @SerialName("site_id") val siteId: Int = 0,
    val site: SiteBrief? = null,
)
