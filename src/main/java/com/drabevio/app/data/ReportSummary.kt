package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 报表汇总，全部字段带默认值以应对缺失
 *
 * @param siteName 站点名称
 * @param groups 分组数据
 */
@Serializable
data class ReportSummary(
    val groups: List<ReportGroup> = emptyList(),
    @SerialName("site_name") val siteName: String = "",
    @SerialName("org_name") val orgName: String = "",
    val today: String = "",
)
