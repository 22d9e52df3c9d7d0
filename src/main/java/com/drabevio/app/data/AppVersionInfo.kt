package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 应用版本信息。 */
@Serializable
data class AppVersionInfo(
    val enabled: Boolean = false,
    @SerialName("version_name") val versionName: String = "",
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("download_url") val downloadUrl: String = "",
    val note: String = "",
    val force: Boolean = false,
    @SerialName("site_name") val siteName: String = ""
)
