/*
 * Decodes a module's list and detail layout with kotlinx.serialization. Every property has a
 * default, so keys missing from the input decode to empty values, or to "条" for count_unit.
 * ModuleMeta adds a title map, a grouping flag, a field lookup by name and detail badges that fall
 * back to the list badges.
 */
package com.drabevio.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 一个模块的列表展示规范 */
@Serializable
data class ModuleMeta(
    val key: String = "",
    val label: String = "",
    val page: String = "",
    @SerialName("search_hint") val searchHint: String = "",
    val lines: List<List<String>> = emptyList(),
    val badges: List<String> = emptyList(),
    val fields: List<FieldMeta> = emptyList(),
    @SerialName("count_unit") val countUnit: String = "条",
    @SerialName("summary_act") val summaryAct: String = "",
    val summary: List<SummarySpec> = emptyList(),
    @SerialName("print_page") val printPage: String = "",
    val measures: List<MeasureSpec> = emptyList(),
    @SerialName("group_by") val groupBy: String = "",
    @SerialName("group_unit") val groupUnit: String = "",
    val filters: List<FilterMeta> = emptyList(),
    @SerialName("name_suffix") val nameSuffix: String = "",
    @SerialName("line_labels") val lineLabels: Map<String, String> = emptyMap(),
    @SerialName("detail_summary") val detailSummary: List<SummarySpec> = emptyList(),
    @SerialName("detail_badges") val detailBadges: List<String> = emptyList(),
    val groups: List<FieldGroup> = emptyList(),
) {
    /** 字段名到标题；line_labels 中的同名项覆盖字段标题 */
    val titleMap: Map<String, String> by lazy {
        // Built once on first access. With duplicate field names the last title wins. In the map
        // sum the right side wins, so field "amt" titled "Amount" plus line_labels {"amt":"Total"}
        // yields "Total". Keys found only in line_labels are added too.
        fields.associate { it.field to it.title } + lineLabels
    }

    /**
     * A group_by of only spaces also counts as no group view.
     */
    val hasGroupView: Boolean get() = groupBy.isNotBlank()

    /**
     * Linear scan that returns the first matching field, or null when none matches.
     */
    fun fieldOf(name: String): FieldMeta? = fields.firstOrNull { it.field == name }

    /** 详情徽章（未配置 detail_badges 时沿用列表徽章） */
    val 详情徽章: List<String> get() = detailBadges.ifEmpty { badges }

}

/** 详情页的一个分组：组名和组里的字段 */
@Serializable
data class FieldGroup(val name: String = "", val fields: List<GroupField> = emptyList())

/** 分组里的一个字段 */
@Serializable
data class GroupField(val key: String = "")
