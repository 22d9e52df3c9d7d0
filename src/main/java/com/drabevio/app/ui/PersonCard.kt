/*
 * Renders one roster entry as a Compose card, and turns JSON rows plus module metadata into
 * formatted text. PersonCard reads row fields through optStr and optInt. ModuleMeta decides which
 * name tag, status badges, metric text, count badge and detail lines appear. The module name and
 * the row data decide which round action buttons sit on the right. 汇总条内容 and 度量文字 both walk a spec
 * list, drop specs whose value is blank, and format numbers through 格式化数值. The remaining functions
 * either assign a value to a MutableState or pass their arguments straight on to another
 * composable.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.BankStats
import com.drabevio.app.data.FilterMeta
import com.drabevio.app.data.ModuleMeta
import com.drabevio.app.data.SummarySpec
import com.drabevio.app.data.optInt
import com.drabevio.app.data.optStr
import com.drabevio.app.data.格式化数值
import kotlinx.serialization.json.JsonObject

// PersonCard draws one roster entry; its buttons are spaced by this field.
private val 卡片按钮间距 = 10.dp

@Composable
internal fun PersonCard(
    meta: ModuleMeta?,
    row: JsonObject,
    module: String,
    accent: Color,
    summaryView: Boolean = false,
    onOpen: () -> Unit,
    onDial: (String) -> Unit,
    onHousehold: (String) -> Unit,
) {
    // A blank name falls back to a placeholder, so the avatar letter below is never empty; with
    // the placeholder it shows that placeholder's first character.
    val name = row.optStr("name").ifBlank { "（未填姓名）" }
    val phone = row.optStr("phone")
    val household = row.optStr("household_no")
    val nametagKey = meta?.nameSuffix.orEmpty()
    // The tag's field key comes from meta.nameSuffix. A null meta or a blank key shows no tag;
    // otherwise the tag is that row field's value, which may itself be blank.
    val nametag = if (nametagKey.isBlank()) "" else row.optStr(nametagKey)
    val metric = 度量文字(meta, row)
    val plotCount = row.optInt("plots")
    // When the module has a group view and the name suffix key is "name_extra_group", the count badge and the
    // "明细" link move out of the title row into the metric row below.
    val countInMetric = meta?.hasGroupView == true && nametagKey == "name_extra_group"
    // Built only when the module has a group view and plots is positive; a blank countUnit falls back to "条",
    // so plots = 3 gives "3条".
    val countBadge = if (plotCount > 0 && meta?.hasGroupView == true) "${plotCount}${meta.countUnit.ifBlank { "条" }}" else ""
    // A tap anywhere on the card calls onOpen; the round buttons on the right carry their own
    // clickable handlers for their own actions.
    CwCard(
        innerPadding = 12,
        onClick = onOpen,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(accent.copy(alpha = 0.12f), RoundedCornerShape(19.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Only the first character of the name is shown, inside a 38dp box whose 19dp
                // corner radius makes it a circle.
                Text(name.take(1), color = accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.padding(start = 11.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    if (nametag.isNotBlank()) {
                        Spacer(Modifier.padding(start = 5.dp))
                        Text(nametag, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    // Each key in meta.badges is looked up in the row. Blank values and the two
                    // normal-status strings are hidden, so only exceptional statuses get a
                    // coloured badge.
                    meta?.badges?.forEach { key ->
                        val text = row.optStr(key)
                        if (text.isNotBlank() && text != "正常" && text != "正常在册") {
                            Spacer(Modifier.padding(start = 5.dp))
                            CwBadge(text, badgeColor(text))
                        }
                    }
                    if (countBadge.isNotBlank() && !countInMetric) {
                        Spacer(Modifier.padding(start = 5.dp))
                        Text(countBadge, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                    }
                    // This title-row 明细 label has no clickable of its own, so a tap on it reaches
                    // the card's onOpen. It is suppressed for the bank module and whenever the
                    // label moves to the metric row.
                    if (summaryView && module != "bank" && !countInMetric) {
                        Spacer(Modifier.padding(start = 6.dp))
                        Text("明细", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
                // With countInMetric the badge joins the metric text. For example, metric 面积 2.5 亩
                // and badge 3条 give "面积 2.5 亩  ·  3条"; blank parts are filtered out before
                // joining.
                val extraParts = listOf(metric, if (countInMetric) countBadge else "")
                val metricText = extraParts.filter { it.isNotBlank() }.joinToString("  ·  ")
                // The metric row is also shown when only the relocated 明细 link is needed, even if
                // there is no metric text.
                if (metricText.isNotBlank() || (countInMetric && summaryView)) {
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (metricText.isNotBlank()) {
                            Text(metricText, color = accent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        }
                        if (countInMetric && summaryView) {
                            Spacer(Modifier.padding(start = 8.dp))
                            // Unlike the title-row label, this one is clickable itself, and it
                            // calls the same onOpen as the card.
                            Text(
                                "明细",
                                modifier = Modifier.clickable(onClick = onOpen),
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
                // Each entry of meta.lines is a list of field keys rendered as one text line.
                // Blank fields are skipped, and a non-blank titleMap label is prefixed to its
                // value, e.g. label 电话 and value 123 give "电话 123".
                meta?.lines?.forEach { keys ->
                    val parts = keys.mapNotNull { key ->
                        val value = row.optStr(key)
                        if (value.isBlank()) null else run {
                            val label = meta.titleMap[key].orEmpty()
                            if (label.isBlank()) value else "$label $value"
                        }
                    }
                    // When every field is blank, a line whose keys include bank_card shows the
                    // 未登记社保卡 placeholder instead; any other such line is dropped. Because parts is
                    // then empty, the placeholder is drawn in the error colour.
                    val line = parts.joinToString(" · ").ifBlank {
                        if (keys.contains("bank_card")) "未登记社保卡" else ""
                    }
                    if (line.isNotBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(
                            line,
                            color = if (parts.isEmpty()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            // The dial button exists only when the row has a non-blank phone, and it passes that
            // exact string to onDial.
            if (phone.isNotBlank()) {
                Spacer(Modifier.padding(start = 卡片按钮间距))
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                        .clickable { onDial(phone) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.PhoneInTalk,
                        contentDescription = "拨打 $phone",
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // The household button appears only in the villager module, and only for rows with a
            // household_no; it hands that number to onHousehold.
            if (module == "villager" && household.isNotBlank()) {
                Spacer(Modifier.padding(start = 卡片按钮间距))
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.secondary.copy(alpha = 0.12f))
                        .clickable { onHousehold(household) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.FamilyRestroom,
                        contentDescription = "家庭户册",
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
            // Bank rows always get this button. The icon and description switch between edit and
            // add depending on whether bank_card is filled, but either way the tap calls onOpen,
            // just as a tap on the card does.
            if (module == "bank") {
                val hasCard = row.optStr("bank_card").isNotBlank()
                Spacer(Modifier.padding(start = 卡片按钮间距))
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                        .clickable { onOpen() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = if (hasCard) Icons.Filled.Edit else Icons.Filled.Add,
                        contentDescription = if (hasCard) "修改社保卡" else "登记社保卡",
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}

// Badge colour for a status value; unknown values get the default blue.
private fun badgeColor(value: String): Color = when (value) {
    "失联", "注销", "迁出" -> Color(0xFFC97A16)
    "死亡" -> Color(0xFF8A5BD6)
    "开除党籍", "转出党籍" -> Color(0xFFD8452E)
    else -> Color(0xFF1E6FD9)
}

/**
 * Returns an empty list for a null summary or an empty spec list. Otherwise each spec reads its
 * key from the summary and trims it. A spec with a blank value is skipped, so the result can hold
 * fewer items than the specs, in the same order. The rest are formatted with the spec's decimals
 * and paired with its label and unit.
 */
internal fun 汇总条内容(
    规格: List<SummarySpec>,
    汇总: JsonObject?
): List<CwSummaryItem> {
    if (汇总 == null || 规格.isEmpty()) return emptyList()
    return 规格.mapNotNull { sp ->
        val raw = optStr(汇总, sp.key).trim()
        if (raw.isBlank()) null
        else CwSummaryItem(
            label = sp.label,
            value = 格式化数值(raw, sp.decimals),
            unit = sp.unit
        )
    }
}

/**
 * Builds the metric string shown under the name. A null meta or no measures gives an empty string,
 * which hides the metric row unless the count badge or the 明细 link needs it.
 */
private fun 度量文字(meta: ModuleMeta?, row: JsonObject): String {
    if (meta == null || meta.measures.isEmpty()) return ""
    return meta.measures.mapNotNull { sp ->
        val v = optStr(row, sp.field).trim()
        if (v.isBlank()) return@mapNotNull null
        val 数 = 格式化数值(v, sp.decimals)
        // The unit is appended only if non-blank, and the label then prefixed only if non-blank.
        // For example, label 面积 and unit 亩 give "面积 <number> 亩", and with neither it is just the
        // number. The pieces are joined with two spaces and a dot on each side.
        val 带单位 = if (sp.unit.isNotBlank()) "$数 ${sp.unit}" else 数
        if (sp.label.isNotBlank()) "${sp.label} $带单位" else 带单位
    }.joinToString("  ·  ")
}

/**
 * Each setter stores the value in the given MutableState, so composables that read that state are
 * recomposed with the new value.
 */
internal fun setModuleMeta(target: MutableState<ModuleMeta?>, value: ModuleMeta) {
    target.value = value
}

internal fun setRows(target: MutableState<List<JsonObject>>, value: List<JsonObject>) {
    target.value = value
}

internal fun setKeyword(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setSecondText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setThirdText(target: MutableState<String>, value: String) {
    target.value = value
}

internal fun setBankStats(target: MutableState<BankStats?>, value: BankStats) {
    target.value = value
}

internal fun setSummary(target: MutableState<JsonObject?>, value: JsonObject) {
    target.value = value
}

internal fun setFilterValues(target: MutableState<Map<String, String>>, value: Map<String, String>) {
    target.value = value
}

internal fun setDrillFilters(target: MutableState<Map<String, String>>, value: Map<String, String>) {
    target.value = value
}

internal fun setDrillLabel(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * Unlike the other setters, this one accepts null, which clears the selected filter.
 */
internal fun setSelectedFilter(target: MutableState<FilterMeta?>, value: FilterMeta?) {
    target.value = value
}

internal fun setSearchText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setAgeSearchText(target: MutableState<String>, value: String) {
    target.value = value
}

private fun setAgeSelection(target: MutableState<String>, value: String) {
    target.value = value
}

/**
 * Passes every argument unchanged and in the same order to OptionFilterDialog.
 */
@Composable
private fun reinvokeOptionFilterDialog(
    meta: FilterMeta,
    current: String,
    canUnlimited: Boolean,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    OptionFilterDialog(meta, current, canUnlimited, onPick, onDismiss)
}

@Composable
private fun reinvokeAgeFilterDialog(
    meta: FilterMeta,
    current: Map<String, String>,
    onPick: (from: String, to: String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit
) {
    // Passes the current filter map and the three callbacks straight through to AgeFilterDialog.
    AgeFilterDialog(meta, current, onPick, onClear, onDismiss)
}

/**
 * Requires a non-null meta and an explicit summaryView, whereas PersonCard itself accepts a null
 * meta and defaults summaryView to false.
 */
@Composable
private fun reinvokePersonCard(
    meta: ModuleMeta,
    row: JsonObject,
    module: String,
    accent: Color,
    summaryView: Boolean,
    onOpen: () -> Unit,
    onDial: (String) -> Unit,
    onHousehold: (String) -> Unit
) {
    PersonCard(meta, row, module, accent, summaryView, onOpen, onDial, onHousehold)
}

@Composable
private fun reinvokeTopAddButton(onClick: () -> Unit) {
    // Forwards the click callback unchanged to TopAddButton.
    TopAddButton(onClick)
}

@Composable
private fun reinvokePagerFab(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Forwards the icon, description, enabled flag and callback to PagerFab unchanged.
    PagerFab(icon, contentDescription, enabled, onClick)
}

@Composable
private fun reinvokeRosterListScreen(
    model: AppViewModel,
    module: String,
    onBack: () -> Unit,
    onDetail: (Int) -> Unit,
    onHousehold: (String) -> Unit,
    onAdd: () -> Unit
) {
    // Forwards the view model, module name and all four navigation callbacks to RosterListScreen
    // unchanged.
    RosterListScreen(model, module, onBack, onDetail, onHousehold, onAdd)
}
