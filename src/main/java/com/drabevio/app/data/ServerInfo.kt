package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 服务器信息响应。
 *
 * 每个字段都带默认值：响应中缺失的字段落到默认值，
 * `min_app_version` 缺失时为 `"1.0.0"`。
 */
@Serializable
data class ServerInfo(
    @SerialName("server_version") val serverVersion: String = "",
    @SerialName("schema_version") val schemaVersion: Int = 0,
    @SerialName("site_name") val siteName: String = "",
    @SerialName("org_name") val orgName: String = "",
    @SerialName("server_time") val serverTime: String = "",
    @SerialName("multi_site") val multiSite: Boolean = false,
    @SerialName("min_app_version") val minAppVersion: String = "1.0.0",
    @SerialName("force_upgrade") val forceUpgrade: Boolean = false,
)
