/*
 * Serializable record of one site, mapped from snake_case JSON keys; every property has a default,
 * so fields absent from the input decode to these values instead of failing.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SiteRow(
    val id: Int = 0,
    val name: String = "",
    val code: String = "",
    val domain: String = "",
    @SerialName("is_main") val isMain: Int = 0,
    val status: Int = 1,
    @SerialName("sort_order") val sortOrder: Int = 0,
    @SerialName("expire_at") val expireAt: String = "",
    val expired: Int = 0,
    val remark: String? = null,
    @SerialName("created_at") val createdAt: String = "",
)
