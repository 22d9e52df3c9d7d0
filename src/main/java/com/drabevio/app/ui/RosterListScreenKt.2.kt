package com.drabevio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.BankStats
import com.drabevio.app.data.FilterMeta
import com.drabevio.app.data.optStr
import com.drabevio.app.data.格式化数值
import com.drabevio.app.data.ModuleMeta
import com.drabevio.app.data.SummarySpec
import kotlinx.serialization.json.JsonObject

// Badge colour for a status value; unknown values get the default blue.
private fun badgeColor(value: String): Color = when (value) {
    "失联", "注销", "迁出" -> Color(0xFFC97A16)
    "死亡" -> Color(0xFF8A5BD6)
    "开除党籍", "转出党籍" -> Color(0xFFD8452E)
    else -> Color(0xFF1E6FD9)
}

private fun 汇总条内容(
    规格: List<SummarySpec>,
    汇总: JsonObject?
): List<CwSummaryItem> {
    // With no summary object or no specs the bar gets no items, so no summary is shown.
    if (汇总 == null || 规格.isEmpty()) return emptyList()
    return 规格.mapNotNull { sp ->
        val raw = optStr(汇总, sp.key).trim()
        // Values are trimmed before the blank test, so whitespace-only entries are skipped like
        // missing ones.
        if (raw.isBlank()) null
        else CwSummaryItem(
            label = sp.label,
            value = 格式化数值(raw, sp.decimals),
            unit = sp.unit
        )
    }
}

/**
 * Builds one line of measures for a row. It returns an empty string when meta is null or has no
 * measures, so callers can test for blank.
 */
private fun 度量文字(meta: ModuleMeta?, row: JsonObject): String {
    if (meta == null || meta.measures.isEmpty()) return ""
    return meta.measures.mapNotNull { sp ->
        val v = optStr(row, sp.field).trim()
        // A blank field drops only that measure, so separators never surround an empty slot.
        if (v.isBlank()) return@mapNotNull null
        val 数 = 格式化数值(v, sp.decimals)
        val 带单位 = if (sp.unit.isNotBlank()) "$数 ${sp.unit}" else 数
        // The label and unit are each left out when blank. With both set, a measure reads as
        // "label number unit", and measures are joined with "  ·  ".
        if (sp.label.isNotBlank()) "${sp.label} $带单位" else 带单位
    }.joinToString("  ·  ")
}

/**
 * Each setter writes MutableState.value, which makes Compose recompose whatever reads that state.
 */
private fun setModuleMeta(target: MutableState<ModuleMeta>, value: ModuleMeta) {
    target.value = value
}

private fun setJsonRows(target: MutableState<List<JsonObject>>, value: List<JsonObject>) {
    target.value = value
}

private fun setFirstText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setSecondText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setThirdText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setBankStats(target: MutableState<BankStats>, value: BankStats) {
    target.value = value
}

private fun setJsonObject(target: MutableState<JsonObject>, value: JsonObject) {
    target.value = value
}

private fun setOptionMap(target: MutableState<Map<String, String>>, value: Map<String, String>) {
    target.value = value
}

private fun setSecondOptionMap(target: MutableState<Map<String, String>>, value: Map<String, String>) {
    target.value = value
}

private fun setFourthText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setFilterMeta(target: MutableState<FilterMeta?>, value: FilterMeta?) {
    target.value = value
}

private fun setFifthText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setAgeSearchText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setAgeSelection(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * These wrappers pass their arguments through unchanged and in the same order.
 */
@Composable
private fun reinvokeOptionFilterDialog(
    meta: FilterMeta,
    selected: String,
    includeAll: Boolean,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    OptionFilterDialog(meta, selected, includeAll, onPick, onDismiss)
}

@Composable
private fun reinvokeAgeFilterDialog(
    meta: FilterMeta,
    ageIntervals: Map<String, String>,
    onPick: (code: String, typeCode: String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit
) {
    AgeFilterDialog(meta, ageIntervals, onPick, onClear, onDismiss)
}

@Composable
private fun reinvokePersonCard(
    meta: ModuleMeta,
    row: JsonObject,
    title: String,
    accent: Color,
    showAge: Boolean,
    onClick: () -> Unit,
    onFavClick: (String) -> Unit,
    onDelete: (String) -> Unit
) {
    PersonCard(meta, row, title, accent, showAge, onClick, onFavClick, onDelete)
}

@Composable
private fun reinvokeTopAddButton(onClick: () -> Unit) {
    TopAddButton(onClick)
}

@Composable
private fun reinvokePagerFab(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    PagerFab(icon, contentDescription, enabled, onClick)
}

@Composable
private fun reinvokeRosterListScreen(
    model: AppViewModel,
    code: String,
    onBack: () -> Unit,
    onOpenDrawer: (Int) -> Unit,
    onOpenDetail: (String) -> Unit,
    onOpenBins: () -> Unit
) {
    RosterListScreen(model, code, onBack, onOpenDrawer, onOpenDetail, onOpenBins)
}
