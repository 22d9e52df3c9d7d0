/*
 * Holds one administrator account record for kotlinx.serialization, mapping snake_case keys to
 * Kotlin properties.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each key as optional and fills in any that are
 * absent; is_self, can_manage and can_remove are decoded as Ints that default to 0.
 */
@Serializable
data class AdminRow(
    val id: Int = 0,
    val username: String = "",
    val realname: String = "",
    val duty: String? = null,
    val role: String = "",
    val phone: String? = null,
    val status: Int = 1,
    @SerialName("site_id") val siteId: Int = 0,
    @SerialName("site_name") val siteName: String = "",
    @SerialName("last_login_at") val lastLoginAt: String? = null,
    @SerialName("login_count") val loginCount: Int = 0,
    val remark: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("is_self") val isSelf: Int = 0,
    @SerialName("can_manage") val canManage: Int = 0,
    @SerialName("can_remove") val canRemove: Int = 0,
)
