/*
 * Shows a paged, searchable log of admin operations, with module filter chips, a stats line and,
 * for the system role, a dialog that clears old entries. All screen state lives in `remember`ed
 * variables inside `LogsScreen`. Three effects drive loading: stats reload on `reloadKey`, the
 * first page reloads whenever `keyword`, `module` or `reloadKey` change, and the next page loads
 * when scrolling brings the list near its end. Typing updates `query` at once and reaches
 * `keyword` only after a pause. `LogRow` draws each entry and `日志筛选块` draws each filter chip.
 */
package com.drabevio.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.LogItem
import com.drabevio.app.data.LogStat
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.prettyTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ===== 操作日志 =====
@Composable
fun LogsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the stats call succeeds, so the module chips and the stats text stay hidden
    // until then.
    var stat by remember { mutableStateOf<LogStat?>(null) }
    var items by remember { mutableStateOf<List<LogItem>>(emptyList()) }
    var total by remember { mutableStateOf(0) }
    // The last page number that has been merged into `items`. Only a first-page reload or a
    // successful non-empty next-page load changes it.
    var page by remember { mutableStateOf(1) }
    // Set when every matching row is loaded, when a page comes back empty or when a next-page call
    // fails. Once set, it stops paging and shows the end-of-list marker.
    var end by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Bumping this number reruns both the stats effect and the first-page effect. Retry and a
    // successful clear both use it.
    var reloadKey by remember { mutableStateOf(0) }
    var keyword by remember { mutableStateOf("") }
    // `query` mirrors the text field on every keystroke. `keyword` is what the list is actually
    // filtered by.
    var query by remember { mutableStateOf("") }
    // Holds the selected chip label. The literal "全部" is both the chip text and the value sent as
    // the module filter.
    var module by remember { mutableStateOf("全部") }
    var showClear by remember { mutableStateOf(false) }
    var keepDays by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Controls whether the top bar shows the clear action.
    val isSystem = vm.adminRole == ROLE_SYSTEM

    // A failure other than unauthorized is ignored here and leaves any earlier `stat` in place.
    LaunchedEffect(reloadKey) {
        when (val o = vm.repo.logStat()) {
            is Outcome.Ok -> stat = o.value
            is Outcome.Fail -> if (o.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
        }
    }
    // 关键词 / 模块 / 重载变化 → 回第一页重取
    LaunchedEffect(keyword, module, reloadKey) {
        // Resetting `end` and `page` before the call keeps the paging effect from appending to
        // results from an older filter. If a key changes mid-call, this effect is cancelled and
        // restarted with the reset repeated.
        page = 1; end = false; loading = true; error = ""
        // `end` compares loaded rows to the server count. For example, a count of 45 with 20 rows
        // gives `end` = false, while a count of 12 with 12 rows gives `end` = true.
        when (val o = vm.repo.logList(1, 20, keyword, module)) {
            is Outcome.Ok -> { items = o.value.items; total = o.value.count; end = o.value.items.size >= o.value.count }
            is Outcome.Fail -> { error = o.message; items = emptyList(); total = 0; if (o.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
        }
        // Runs after either outcome, so the spinner clears even when `error` is set.
        loading = false
    }
    // 搜索防抖
    LaunchedEffect(query) { if (query != keyword) { delay(350); keyword = query } }
    // 滚到底加载下一页（保持当前筛选）
    val reachEnd by remember {
        // This recomputes whenever the visible items, `end` or `items` change. Only changes of the
        // Boolean result restart the effect below.
        derivedStateOf {
            val l = listState.layoutInfo.visibleItemsInfo
            // Paging triggers when the last visible row is within 3 of the end. With 20 items,
            // that is once index 17 is on screen.
            // loading is not read here: the effect below sets it, and that key change would
            // cancel the very load it started.
            l.isNotEmpty() && !end && l.last().index >= items.size - 3
        }
    }
    // Keyed on the Boolean, so one load starts per flip to true. Appending rows usually pushes the
    // last visible index out of range, which makes the next scroll flip it again.
    LaunchedEffect(reachEnd) {
        // The `loading` check also blocks paging while a first-page reload is in flight.
        if (reachEnd && !loading && !end) {
            loading = true
            // The page number advances only after a non-empty successful response, so a failed
            // call never skips a page.
            val next = page + 1
            when (val o = vm.repo.logList(next, 20, keyword, module)) {
                is Outcome.Ok -> {
                    // With a count of 45, page 2 brings `items` to 40 and `end` stays false. Page
                    // 3 adds 5 rows, reaching 45, and sets `end`.
                    if (o.value.items.isEmpty()) end = true
                    else { items = items + o.value.items; page = next; end = items.size >= o.value.count }
                }
                is Outcome.Fail -> end = true
            }
            loading = false
        }
    }

    val bg = MaterialTheme.colorScheme.background
    Scaffold(topBar = {
        CwTopBar("操作日志", onBack) {
            // Only the system role sees the clear action. Other roles never open the dialog.
            if (isSystem) TextButton(onClick = { showClear = true }) { Text("清理") }
        }
    }, containerColor = bg) { inner ->
        Column(modifier = Modifier.padding(inner)) {
            // ===== 顶部：搜索 + 模块筛选 + 统计条 =====
            Column(modifier = Modifier.background(Color.White).fillMaxWidth().padding(horizontal = CwStyle.页边距, vertical = 8.dp)) {
                // Edits write only `query`. The list refetches once the debounce copies the text
                // into `keyword`, and the clear icon empties `query` the same way.
                OutlinedTextField(
                    value = query, onValueChange = { query = it }, singleLine = true,
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { Icon(Icons.Filled.Close, null) } },
                    placeholder = { Text("搜索描述 / 账号") }, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                )
                // Chips are built from the stats response, not from the loaded rows. Tapping a
                // chip sets `module`, which reruns the first-page effect.
                stat?.let { s ->
                    if (s.modules.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            item { 日志筛选块("全部", module) { module = "全部" } }
                            items(s.modules) { m ->
                                日志筛选块(m.label, module) { module = m.label }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // `total` is the filtered count from the list call. The stats on the right are
                    // overall counts from `stat`.
                    Text("共 $total 条", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.weight(1f))
                    stat?.let { Text("今日 ${it.today} 条 · 全部 ${it.total} 条", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }

            when {
                // An error takes priority over any rows. Retry bumps `reloadKey`, which refetches
                // both stats and the list.
                error.isNotEmpty() -> CwFail(error) { reloadKey += 1 }
                // The full-screen spinner shows only when nothing is loaded yet. During next-page
                // loads the existing rows stay visible.
                loading && items.isEmpty() -> CwLoading()
                // The empty message uses the debounced `keyword`, so it names the term the list
                // was actually filtered by.
                items.isEmpty() -> CwEmpty(if (keyword.isBlank()) "还没有操作记录" else "没有找到「$keyword」")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(), state = listState,
                    contentPadding = PaddingValues(CwStyle.页边距), verticalArrangement = Arrangement.spacedBy(CwStyle.卡间距),
                ) {
                    // The end marker sits inside the last row's item, below its card, instead of
                    // being a separate list item.
                    itemsIndexed(items) { i, item ->
                        LogRow(item)
                        // 最后一条且已无更多时给出提示
                        if (end && i == items.lastIndex) {
                            Text("没有更多了", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }

    // The typed days survive a cancel and are cleared only after a successful clear.
    if (showClear) {
        AlertDialog(onDismissRequest = { showClear = false },
            confirmButton = {
                TextButton(onClick = {
                    val days = keepDays.trim().let { if (it.isEmpty()) 0 else it.toIntOrNull() ?: Int.MAX_VALUE }
                    scope.launch {
                        // A blank field sends 0, which the dialog text describes as clearing
                        // everything; digits too large for Int keep as many days as an Int holds.
                        // On success the dialog closes, the input resets and reloadKey refreshes
                        // stats and list. On failure the dialog stays open.
                        when (val r = vm.repo.logClear(days)) {
                            is Outcome.Ok -> { Toast.makeText(ctx, "日志已清理", Toast.LENGTH_SHORT).show(); showClear = false; keepDays = ""; reloadKey += 1 }
                            is Outcome.Fail -> { Toast.makeText(ctx, r.message, Toast.LENGTH_LONG).show(); if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
                        }
                    }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showClear = false }) { Text("取消") } },
            title = { Text("清理日志") },
            text = {
                Column {
                    Text("留空表示「清空全部」日志；填数字表示只删掉那么天以前的，最近几天的记录会保留。", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
                    Spacer(Modifier.height(12.dp))
                    // The filter keeps only digits, so `toIntOrNull` on the trimmed text can fail
                    // only when the number overflows an Int.
                    OutlinedTextField(value = keepDays,
                        onValueChange = { keepDays = it.filter { c -> Character.isDigit(c) } },
                        label = { Text("保留天数") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                }
            })
    }
}

/** 日志卡：模块 · 动作与时间、描述、账号 · IP。 */
@Composable
internal fun LogRow(item: LogItem) {
    CwCard {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Blank parts are dropped before joining. With only a module you get just the
                // module, and with neither part the header is empty.
                Text(
                    listOf(item.module, item.action).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.weight(1f))
                Text(prettyTime(item.createdAt), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A blank detail skips both the spacer and the text, so the card does not leave an
            // empty gap.
            if (item.detail.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(item.detail, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
            }
            Spacer(Modifier.height(4.dp))
            // Account and IP follow the same blank-dropping join as the header.
            Text(
                listOf(item.adminName, item.ip).filter { it.isNotBlank() }.joinToString(" · "),
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws one filter chip. It is highlighted when its `text` equals `current`, and taps are handed
 * to `onClick`.
 */
@Composable
internal fun 日志筛选块(text: String, current: String, onClick: () -> Unit) {
    // Selection is plain string equality against the stored label, so two chips with the same
    // label would both appear selected.
    val selected = text == current
    val bg = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant
    val fg = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
    // `clickable` comes before `padding`, so the padded area also responds to taps. The rounded
    // background is drawn under both.
    Box(modifier = Modifier.background(bg, RoundedCornerShape(14.dp)).clickable { onClick() }.padding(horizontal = 10.dp, vertical = 5.dp), contentAlignment = Alignment.TopStart) {
        Text(text, fontSize = 12.sp, color = fg)
    }
}
