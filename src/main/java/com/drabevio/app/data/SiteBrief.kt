package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

// 站点相关实体模型（与上游 JSON 字段名一一对应）
@Serializable
data class SiteBrief(
    val id: Int = 0,
    val name: String = "",
    val code: String = "",
    @SerialName("is_main") val mainFlag: JsonElement? = null,
    @SerialName("expired") val expiredFlag: JsonElement? = null,
    @SerialName("expire_at") val expireAt: String = "",
) { val isMain get() = 判真(mainFlag); val expired get() = 判真(expiredFlag) }
