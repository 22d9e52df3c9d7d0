/*
 * Lists the admin's sites and lets the user add, edit, enable or disable, and delete them, with
 * every change going through vm.repo and reported by a toast. SitesScreen holds the screen state:
 * an integer reload counter is the key of the LaunchedEffect that fetches the list, so each retry
 * and each successful create, edit, toggle or delete bumps it and triggers a fresh fetch. Cards
 * draw one SiteRow each and only raise callbacks, while the toggle and delete helpers run the
 * repository calls on the screen's coroutine scope. The edit dialog builds a flat map from its own
 * field state and hands it to siteSave. Any failure carrying Api.CODE_UNAUTHORIZED also calls
 * vm.markSessionExpired.
 */
package com.drabevio.app.ui

import android.content.Context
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.SiteRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 分站管理：列表、新增、编辑、启停与删除分站。
 */
@Composable
fun SitesScreen(vm: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val list = remember { mutableStateOf<List<SiteRow>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    // The number itself is never read. Any increment changes the LaunchedEffect key and restarts
    // the fetch.
    val reload = remember { mutableStateOf(0) }
    val editing = remember { mutableStateOf<SiteRow?>(null) }   // 正在编辑的分站
    val creating = remember { mutableStateOf(false) }           // 新增模式
    val pending = remember { mutableStateOf<SiteRow?>(null) }   // 待确认删除的分站

    // The list is not cleared before fetching. After a first success, a refresh keeps the old
    // cards on screen until the new result replaces them.
    LaunchedEffect(reload.value) {
        loading.value = true
        error.value = ""
        when (val r = vm.repo.siteAdminList()) {
            is Outcome.Ok -> list.value = r.value
            is Outcome.Fail -> {
                // The list is emptied on failure. While error is non-empty, it alone decides what
                // the screen draws.
                error.value = r.message
                list.value = emptyList()
                if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
            }
        }
        loading.value = false
    }

    Scaffold(
        topBar = { CwTopBar("分站管理", onBack) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { creating.value = true },
                icon = { Icon(Icons.Filled.Add, null) },
                text = { Text("新增分站") },
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = Color.White,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        when {
            // The order of these branches matters. An error wins over everything else. The spinner
            // shows only while loading with no rows yet. The empty message appears only after a
            // load finished with zero rows and no error.
            error.value.isNotEmpty() -> CwFail(
                error.value,
                onRetry = { reload.value++ },
            )
            loading.value && list.value.isEmpty() -> CwLoading()
            list.value.isEmpty() -> CwEmpty("还没有分站")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(
                    start = CwStyle.页边距, top = CwStyle.页边距,
                    end = CwStyle.页边距, bottom = 80.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(CwStyle.卡间距),
            ) {
                // Each card's callbacks capture that card's own row, so edit, toggle and delete
                // act on the site that was tapped.
                items(list.value) { row ->
                    分站卡(
                        row = row,
                        onEdit = { editing.value = row },
                        onToggle = { 启停(scope, vm, context, reload, row) },
                        onDelete = { pending.value = row },
                    )
                }
                item { Spacer(Modifier.height(8.dp)) }
            }
        }
    }

    // 新增 / 编辑对话框
    if (creating.value || editing.value != null) {
        // The dialog leaves composition when both flags are cleared, so its remembered fields are
        // seeded afresh from row each time it opens. Passing null selects create mode.
        分站编辑框(
            vm = vm,
            row = if (creating.value) null else editing.value,
            onClose = { creating.value = false; editing.value = null },
            onDone = {
                creating.value = false; editing.value = null
                reload.value++
            },
        )
    }

    // The confirmation stays up while pending is non-null. It is cleared on dismiss or after a
    // successful delete, so a failed delete leaves the dialog open.
    pending.value?.let { row ->
        CwConfirmDialog(
            title = "删除分站",
            message = "确定删除「${row.name}」吗？该分站下的数据不会被自动删除，" +
                "但不能再通过这个分站登录，请谨慎操作。",
            confirmText = "删除", danger = true,
            onConfirm = { 删除(scope, pending, vm, context, reload) },
            onDismiss = { pending.value = null },
        )
    }
}

/**
 * Error messages use the long toast duration and all others the short one.
 */
internal fun 提示(context: Context, msg: String, err: Boolean = false) =
    Toast.makeText(context, msg, if (err) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()

/**
 * Sends a toggle for the row's id and relies on the following reload to show the new status, since
 * the row object is not changed here.
 */
internal fun 启停(
    scope: CoroutineScope, vm: AppViewModel, context: Context,
    reload: MutableState<Int>, row: SiteRow,
) {
    scope.launch {
        when (val r = vm.repo.siteToggle(row.id)) {
            is Outcome.Ok -> {
                // The message is picked from the status before the toggle. For example, a row with
                // status 1 was enabled, so success means it is now disabled.
                提示(context, if (row.status == 1) "分站已停用" else "分站已启用")
                reload.value++
            }
            is Outcome.Fail -> {
                提示(context, r.message, err = true)
                if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
            }
        }
    }
}

/**
 * Takes the row from pending rather than as a parameter, so it deletes whichever site the
 * confirmation dialog shows. With nothing pending it returns without launching.
 */
private fun 删除(
    scope: CoroutineScope, pending: MutableState<SiteRow?>,
    vm: AppViewModel, context: Context, reload: MutableState<Int>,
) {
    val row = pending.value ?: return
    scope.launch {
        when (val r = vm.repo.siteDelete(row.id)) {
            is Outcome.Ok -> {
                提示(context, "分站已删除")
                // Clearing pending closes the confirmation dialog only once the server has
                // accepted the delete.
                pending.value = null
                reload.value++
            }
            is Outcome.Fail -> {
                提示(context, r.message, err = true)
                if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
            }
        }
    }
}

/**
 * Renders one site as a card. The name carries badges for a main site, for a disabled site (any
 * status other than 1) and for an expired site. Below it come the code, domain, expiry and an
 * optional remark, then the action buttons. Spacers with start padding serve only as small
 * horizontal gaps. When isMain is 1 only the edit button is drawn, so toggle and delete cannot be
 * raised for a main site from this card.
 */
@Composable
internal fun 分站卡(
    row: SiteRow,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    CwCard {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    row.name, color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp, fontWeight = FontWeight.Medium,
                )
                if (row.isMain == 1) {
                    Spacer(Modifier.padding(start = 6.dp))
                    CwBadge("主站", MaterialTheme.colorScheme.primary)
                }
                if (row.status != 1) {
                    Spacer(Modifier.padding(start = 5.dp))
                    CwBadge("已停用", MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (row.expired == 1) {
                    Spacer(Modifier.padding(start = 5.dp))
                    CwBadge("已到期", CwStyle.危险色)
                }
            }
            Spacer(Modifier.height(6.dp))
            CwRow("识别码", row.code)
            // A blank domain or expiry shows placeholder text instead of an empty value. The
            // remark row is skipped entirely when it is null or blank.
            CwRow("域名", row.domain.ifBlank { "（未绑定域名）" })
            CwRow("到期时间", row.expireAt.ifBlank { "未设置" })
            if (!row.remark.isNullOrBlank()) {
                CwRow("备注", row.remark)
            }
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onEdit) {
                    Text("编辑", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
                }
                // 主站不可停用、不可删除
                if (row.isMain != 1) {
                    TextButton(onClick = onToggle) {
                        Text(
                            if (row.status == 1) "停用" else "启用",
                            color = if (row.status == 1) CwStyle.危险色
                            else MaterialTheme.colorScheme.primary,
                            fontSize = 14.sp,
                        )
                    }
                    TextButton(onClick = onDelete) {
                        Text(
                            "删除", color = CwStyle.危险色, fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 新增 / 编辑分站对话框。row == null 表示新增。
 * 字段：名称、识别码（必填；用于地址栏 ?cun= 与域名识别）、
 * 域名、到期时间、备注、状态、排序。
 */
@Composable
private fun 分站编辑框(
    vm: AppViewModel,
    row: SiteRow?,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The fields are remembered without keys, so they are seeded from row once per opening of the
    // dialog. In create mode every text field starts empty, status starts at 1 and sort order
    // starts at "0".
    val 名称 = remember { mutableStateOf(row?.name ?: "") }
    val 识别码 = remember { mutableStateOf(row?.code ?: "") }
    val 域名 = remember { mutableStateOf(row?.domain ?: "") }
    val 备注 = remember { mutableStateOf(row?.remark ?: "") }
    val 状态 = remember { mutableStateOf(row?.status ?: 1) }   // 1 启用 / 0 停用
    val 排序 = remember { mutableStateOf((row?.sortOrder ?: 0).toString()) }
    // 到期时间拆成「日期」+「时刻」两段填写，提交时拼成「日期 时刻」发给后端。
    // 精确到点：填 18:00 即下午 6 点整到点失效；留空日期 = 长期有效。
    val 原到期 = row?.expireAt ?: ""
    // Splits a stored expiry shaped like YYYY-MM-DD HH:mm:ss. take(10) yields the date part, and
    // indices 11 to 15 yield the hour and minute, for example "18:00". Values shorter than 16
    // characters keep their date prefix and fall back to 23:59 for the time. An empty expiry
    // leaves the date blank, which means no expiry.
    val 到期日 = remember { mutableStateOf(原到期.take(10)) }   // Y-m-d，留空 = 长期有效
    val 到期时刻 =
        remember { mutableStateOf(if (原到期.length >= 16) 原到期.substring(11, 16) else "23:59") }
    // True while siteSave is in flight. It disables both buttons and ignores outside taps or back
    // presses, so the dialog cannot close mid-request.
    val 保存中 = remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = { if (!保存中.value) onClose() },
        title = { Text(if (row == null) "新增分站" else "编辑分站", fontSize = 17.sp) },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = 名称.value, onValueChange = { 名称.value = it },
                    label = { Text("分站名称") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = 识别码.value, onValueChange = { 识别码.value = it },
                    label = { Text("识别码（用于地址栏 ?cun=logo 与域名识别）") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = 域名.value, onValueChange = { 域名.value = it },
                    label = { Text("域名（绑定后可用域名直接识别该分站，选填）") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = 到期日.value, onValueChange = { 到期日.value = it },
                    label = { Text("到期日期（留空=长期有效，格式 2026-07-31）") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = 到期时刻.value, onValueChange = { 到期时刻.value = it },
                    label = { Text("到期时刻（精确到分，格式 18:00）") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(4.dp))
                CwHint("到点即失效：填 18:00 就是当天下午 6 点起登不进来。留空表示长期有效。")
                Spacer(Modifier.height(10.dp))
                // Non-digits are stripped as the user types, so the field holds only digits or
                // nothing. On submit, an empty value, or one too long for Int such as
                // "99999999999", becomes 0 through toIntOrNull.
                OutlinedTextField(
                    value = 排序.value,
                    onValueChange = { 排序.value = it.filter { c -> c.isDigit() } },
                    label = { Text("排序（越小越靠前）") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = 备注.value, onValueChange = { 备注.value = it },
                    label = { Text("备注（选填）") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "状态", fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.padding(start = 10.dp))
                    // The two chips act as a single choice. Each pair maps a stored value (1 or 0)
                    // to its label, and the chip whose value equals the current status gets the
                    // primary container colours.
                    listOf(1 to "启用", 0 to "停用").forEach { (v, label) ->
                        val sel = (v == 状态.value)
                        Box(
                            modifier = Modifier
                                .background(
                                    if (sel) MaterialTheme.colorScheme.primaryContainer
                                    else MaterialTheme.colorScheme.surfaceVariant,
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable { 状态.value = v }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            Text(
                                label, fontSize = 12.sp,
                                color = if (sel) MaterialTheme.colorScheme.onPrimaryContainer
                                else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        Spacer(Modifier.padding(start = 6.dp))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (名称.value.isBlank()) {
                        // Checks run before any request. Name and code must both be non-blank, and
                        // the first missing one ends the click with a toast.
                        Toast.makeText(context, "请填写分站名称", Toast.LENGTH_SHORT).show()
                        return@TextButton
                    }
                    if (识别码.value.isBlank()) {
                        Toast.makeText(
                            context, "请填写识别码（用于地址栏 ?cun= 与域名识别）",
                            Toast.LENGTH_LONG,
                        ).show()
                        return@TextButton
                    }
                    // 组合到期 = 日期 + 时刻；日期留空 = 长期有效（expire_at 传空串）。
                    val 时刻 = 到期时刻.value.trim().ifBlank { "23:59" }
                    val 到期组 = if (到期日.value.isBlank()) "" else "${到期日.value} $时刻"
                    val submit = mutableMapOf<String, Any>(
                        "id" to (row?.id ?: 0),
                        "name" to 名称.value.trim(),
                        "code" to 识别码.value.trim(),
                        "domain" to 域名.value.trim(),
                        "remark" to 备注.value.trim(),
                        "status" to 状态.value,
                        "sort_order" to (排序.value.trim().toIntOrNull() ?: 0),
                        "expire_at" to 到期组,
                    )
                    scope.launch {
                        保存中.value = true
                        // The map carries id 0 in create mode and the row's id when editing.
                        // expire_at is "" whenever the date field is blank, whatever the time
                        // field says. Otherwise it is the date, a space and the time, with a blank
                        // time replaced by 23:59; for example, date D with an empty time becomes
                        // "D 23:59".
                        when (val r = vm.repo.siteSave(submit)) {
                            is Outcome.Ok -> {
                                Toast.makeText(context, "分站已保存", Toast.LENGTH_SHORT).show()
                                onDone()
                            }
                            is Outcome.Fail -> {
                                // On failure the dialog stays open with every input kept, so the
                                // user can correct it and save again.
                                Toast.makeText(context, r.message, Toast.LENGTH_LONG).show()
                                if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
                            }
                        }
                        // Runs after either branch. On success, onDone has already removed the
                        // dialog, so this matters mainly on the failure path.
                        保存中.value = false
                    }
                },
                enabled = !保存中.value,
            ) {
                // While saving, a small spinner is drawn before the label inside the disabled
                // button.
                if (保存中.value) {
                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp))
                }
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !保存中.value) { Text("取消") }
        },
    )
}
