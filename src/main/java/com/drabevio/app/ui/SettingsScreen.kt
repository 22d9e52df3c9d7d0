/*
 * Loads one settings scope through vm.repo.settingsGet, flattens every item of every group into a
 * single key-to-value draft map, and renders each non-empty group as a card of fields that only
 * edit that draft. The save button sends the whole draft through settingsSave, and a successful
 * save bumps a reload counter that reruns the load, so the screen then shows the server's values
 * again. Each item renders as either a text field or a row of tap blocks, with placeholder and
 * range hints built from its min and max. An unauthorized failure on load or save marks the
 * session expired.
 */
package com.drabevio.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.SettingGroup
import com.drabevio.app.data.SettingItem
import com.drabevio.app.data.SettingOption
import kotlinx.coroutines.launch

/**
 * 系统参数：按分组展示并编辑参数项，保存走 settingsSave。
 *
 * 权限：系统管理员可改全部项；其余管理员只能改非 adminOnly 的项，其余项只读。
 */
@Composable
fun SettingsScreen(vm: AppViewModel, scope: String, title: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    var groups by remember { mutableStateOf<List<SettingGroup>>(emptyList()) }
    // Holds the current value of every item by item.key across all groups. Two items with the same
    // key in different groups collapse into one entry, since associate keeps the last pair.
    var draft by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf("") }
    // Used only as an effect key. Incrementing it, from the retry button or after a save, reruns
    // the load below.
    var reload by remember { mutableStateOf(0) }
    var saving by remember { mutableStateOf(false) }

    // This role check feeds only the per-item editability decision further down.
    val isSystemAdmin = vm.adminRole == ROLE_SYSTEM

    // The effect restarts whenever the scope or the reload counter changes, and any earlier run is
    // cancelled.
    LaunchedEffect(scope, reload) {
        loading = true
        err = ""
        val r = vm.repo.settingsGet(scope)
        if (r is Outcome.Ok) {
            groups = r.value.groups
            // The draft is rebuilt from the server's values, so any unsaved edits are discarded on
            // every reload.
            draft = r.value.groups.flatMap { it.items }.associate { it.key to it.value }
        } else if (r is Outcome.Fail) {
            err = r.message
            if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
        }
        loading = false
    }

    // Runs on the composition's coroutine scope. The saving flag disables the button until the
    // request finishes, which blocks a second submit. The full draft is sent, including values of
    // items this user sees as read-only.
    fun 保存() {
        coroutineScope.launch {
            saving = true
            when (val r = vm.repo.settingsSave(draft, scope)) {
                is Outcome.Ok -> {
                    Toast.makeText(ctx, "参数已保存", Toast.LENGTH_SHORT).show()
                    // The rerun load shows the loading view and replaces the draft with the values
                    // just stored.
                    reload++
                }
                is Outcome.Fail -> {
                    Toast.makeText(ctx, r.message, Toast.LENGTH_LONG).show()
                    if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
                }
            }
            // This is reached after both outcomes, so the button is enabled again after a failure
            // too.
            saving = false
        }
    }

    Scaffold(topBar = { CwTopBar(title, onBack) }, containerColor = MaterialTheme.colorScheme.background) { pad ->
        when {
            // The error check comes before loading. The retry only bumps reload, and the effect
            // clears err when it starts.
            err.isNotEmpty() -> CwFail(err) { reload++ }
            loading -> CwLoading()
            else -> Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState())) {
                for (g in groups) {
                    // A group with no items gets neither a title nor a card.
                    if (g.items.isEmpty()) continue
                    CwSectionTitle(g.title, padding = 16.dp)
                    if (g.desc.isNotBlank()) {
                        Text(
                            g.desc,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(start = 2.dp, bottom = 6.dp)
                        )
                    }
                    CwCard(modifier = Modifier.padding(horizontal = CwStyle.页边距)) {
                        Column {
                            for ((idx, item) in g.items.withIndex()) {
                                if (idx > 0) Spacer(Modifier.height(12.dp))
                                // A system admin can edit every item; any other role gets
                                // adminOnly items read-only. For example, a village admin sees an
                                // adminOnly item disabled with the read-only badge.
                                val editable = isSystemAdmin || !item.adminOnly
                                // A key missing from the draft shows as an empty field.
                                val value = draft[item.key].orEmpty()
                                参数项(
                                    item = item,
                                    editable = editable,
                                    value = value,
                                    onChange = { draft = draft + (item.key to it) }
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                Button(
                    onClick = { 保存() },
                    enabled = !saving && groups.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = CwStyle.页边距)
                ) { Text(if (saving) "保存中…" else "保存") }
                Spacer(Modifier.height(10.dp))
                Text(
                    "带 ★ 的项只有系统管理员可以修改；不带 ★ 的项各管理员都能改，其中「列表显示条数」这类参数各村独立保存，互不影响。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = CwStyle.页边距)
                )
                Spacer(Modifier.height(26.dp))
            }
        }
    }
}

/** 单个参数项渲染：标签（无改权时带「只读」标记） + 输入框/选项块 + 说明/范围提示。 */
@Composable
private fun 参数项(item: SettingItem, editable: Boolean, value: String, onChange: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.label, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // The badge marks items the current role cannot change.
            if (!editable) {
                Spacer(Modifier.padding(start = 6.dp))
                CwBadge("只读", MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(6.dp))
        // Select items use tap blocks instead of a text field. Number items only switch the
        // keyboard type; the typed text is not checked against min or max here.
        if (item.isSelect) {
            // select 项：扁平 picker，不用系统下拉
            下拉项(item, editable, value, onChange)
        } else {
            OutlinedTextField(
                value = value,
                onValueChange = { if (editable) onChange(it) },
                enabled = editable,
                singleLine = !item.isTextarea,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (item.isNumber) KeyboardType.Number else KeyboardType.Text
                ),
                placeholder = {
                    val ph = 占位提示(item)
                    if (ph.isNotBlank()) Text(ph, fontSize = 13.sp)
                },
                modifier = Modifier.fillMaxWidth(),
                minLines = if (item.isTextarea) 3 else 1
            )
        }
        // An explicit hint wins. Otherwise only an editable number item gets a range tip, for
        // example min 1 and max 100 gives "可填 1 ~ 100".
        val tip = item.hint.ifBlank { if (item.isNumber && editable) 数值范围提示(item) else "" }
        if (tip.isNotBlank()) {
            Spacer(Modifier.height(3.dp))
            CwHint(tip)
        }
    }
}

/** 占位提示：项自带 placeholder 优先，否则按数值项给出范围。 */
private fun 占位提示(item: SettingItem): String = when {
    // A number item without a placeholder shows the same range text as its placeholder, even when
    // read-only.
    item.placeholder.isNotBlank() -> item.placeholder
    item.isNumber -> 数值范围提示(item)
    else -> ""
}

/** select 项：选项平铺一行，统一扁平切换块，选中态走 primaryContainer。 */
@Composable
private fun 下拉项(item: SettingItem, editable: Boolean, value: String, onChange: (String) -> Unit) {
    // A null options list renders an empty row.
    val opts = item.options.orEmpty()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        for (o in opts) {
            // Selection is an exact string match. If the value matches no option, no block is
            // highlighted.
            val sel = o.value == value
            Box(
                modifier = Modifier
                    .weight(1f)
                    .background(
                        if (sel) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                        RoundedCornerShape(10.dp)
                    )
                    .clickable(enabled = editable) { onChange(o.value) }
                    .padding(horizontal = 8.dp, vertical = 9.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    o.label,
                    color = when {
                        !editable -> MaterialTheme.colorScheme.onSurfaceVariant
                        sel -> MaterialTheme.colorScheme.onPrimaryContainer
                        else -> MaterialTheme.colorScheme.onSurface
                    },
                    fontSize = 13.sp
                )
            }
            // The gap also follows the last block, leaving 8dp at the row's end.
            Spacer(Modifier.width(8.dp))
        }
    }
}

/** 数值项的取值范围提示。 */
private fun 数值范围提示(item: SettingItem): String {
    val mi = item.min
    val ma = item.max
    // The case depends on which bounds are set. Min 5 with no max gives "不小于 5", and with no
    // bounds the result is empty, so no tip or placeholder is shown.
    return when {
        mi != null && ma != null -> "可填 $mi ~ $ma"
        mi != null -> "不小于 $mi"
        ma != null -> "不大于 $ma"
        else -> ""
    }
}
