/*
 * Shows the administrator account list with its filters and hosts the dialogs for adding, editing,
 * resetting a password and deleting an account. AdminsScreen owns the list, the filter values and
 * the dialog targets as MutableState holders and passes the holders to AdminsScreenContent, so the
 * content and the dialogs change the same state. Any change to refreshKey or to a filter restarts
 * the load effect. The add/edit dialog collects the fields into a map for adminSave. Each
 * repository call that fails with Api.CODE_UNAUTHORIZED calls vm.markSessionExpired().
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AdminRow
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.SiteBrief
import kotlinx.coroutines.launch

/**
 * Access depends on vm.adminRole. A system admin can assign sites. Any role other than ROLE_SYSTEM
 * and ROLE_SUPER counts as a normal admin, and the add button is hidden for that role.
 */
@Composable
fun AdminsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 当前登录账号的身份
    val isSystemAdmin = vm.adminRole == ROLE_SYSTEM
    // 既不是系统管理员也不是超级管理员
    val isNormalAdmin = !isSystemAdmin && vm.adminRole != ROLE_SUPER

    // 账号列表
    val rowsState = remember { mutableStateOf(listOf<AdminRow>()) }
    var rows by rowsState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // refreshKey is only an effect key. Incrementing it forces a reload after a save or delete,
    // even when keyword and both filters are unchanged.
    val refreshKeyState = remember { mutableStateOf(0) }
    var refreshKey by refreshKeyState

    // 搜索和筛选
    val searchInputState = remember { mutableStateOf("") }
    // The list reloads on keyword; the search field sets it on every keystroke.
    val keywordState = remember { mutableStateOf("") }
    var keyword by keywordState
    val roleFilterState = remember { mutableStateOf("全部") }
    var roleFilter by roleFilterState
    val statusFilterState = remember { mutableStateOf("全部") }
    var statusFilter by statusFilterState
    // 状态筛选的显示文字和传给后台的值，找不到就是「全部」
    val statusChoices = listOf("全部" to "全部", "已启用" to "1", "已停用" to "0")
    // Turns the display label into the backend value. For example, "已停用" becomes "0", "已启用"
    // becomes "1", and any label not in statusChoices becomes "全部". roleFilter, by contrast, goes
    // to the backend as it is.
    val statusFilterKey = statusChoices.firstOrNull { it.first == statusFilter }?.second ?: "全部"

    // 条件变化或刷新时重新加载账号列表
    LaunchedEffect(refreshKey, keyword, roleFilter, statusFilter) {
        // The effect is keyed on refreshKey and the three filters, so Compose cancels a running
        // load when any key changes and starts a fresh one. A slower, older response therefore
        // never overwrites the result for newer filters.
        loading = true
        error = ""
        when (val r = vm.repo.adminList(1, 200, keyword, roleFilter, statusFilterKey)) {
            is Outcome.Ok -> rows = r.value.items
            is Outcome.Fail -> {
                error = r.message
                // The list is cleared on failure, so rows from an earlier query are never shown
                // next to the error.
                rows = emptyList()
                if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
            }
        }
        loading = false
    }

    // 站点列表给编辑框用，只有系统管理员才加载
    var sites by remember { mutableStateOf(listOf<SiteBrief>()) }
    // Runs once when the screen enters composition and reads isSystemAdmin only at that time.
    // Non-system admins keep an empty sites list, which hides the site picker in the edit dialog.
    LaunchedEffect(Unit) {
        if (!isSystemAdmin) return@LaunchedEffect
        // A failure other than an unauthorized one is ignored. sites stays empty and the dialog
        // simply shows no site choices.
        when (val r = vm.repo.sites()) {
            is Outcome.Ok -> sites = r.value
            is Outcome.Fail -> if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
        }
    }

    // null=关闭；非 null=当前正在编辑的账号
    val editingState = remember { mutableStateOf<AdminRow?>(null) }
    // editing holds the row being edited. showAdd opens the same dialog with no row.
    var editing by editingState
    var showAdd by remember { mutableStateOf(false) }
    val resetTargetState = remember { mutableStateOf<AdminRow?>(null) }
    var resetTarget by resetTargetState
    val deleteTargetState = remember { mutableStateOf<AdminRow?>(null) }
    var deleteTarget by deleteTargetState
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState

    // The Column already applies the Scaffold padding, so the content is invoked with zero padding
    // to avoid insetting twice.
    Scaffold(
        topBar = { 账号管理顶部栏(isNormalAdmin, showAdd, onBack) { showAdd = true } },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize()
        ) { AdminsScreenContent(scope, vm, ctx, isNormalAdmin, searchInputState, keywordState, isSystemAdmin, roleFilterState, statusChoices, statusFilterState, rowsState, errorState, refreshKeyState, loadingState, editingState, newPasswordState, resetTargetState, deleteTargetState)(PaddingValues(0.dp)) }
    }

    // 新增时不带账号，编辑时带当前账号
    val editRow = if (showAdd) null else editing
    // The dialog is shown while either flag is set. If both are set, showAdd wins and editRow is
    // null, so the dialog opens in add mode. Closing clears both flags so the dialog cannot reopen
    // from the leftover flag.
    if (showAdd || editing != null) {
        账号编辑框(vm, editRow, sites, isSystemAdmin, { showAdd = false; editing = null }) {
            showAdd = false
            editing = null
            // Reloads the list so the saved account appears with the values the backend stored.
            refreshKey++
        }
    }

    // The dialog is visible while resetTarget is non-null. It shows realname, or username when
    // realname is blank.
    resetTarget?.let { a ->
        AlertDialog(
            onDismissRequest = { resetTarget = null },
            title = { Text("重置密码", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface) },
            text = {
                Column {
                    Text(
                        "给「${a.realname.ifBlank { a.username }}」设置一个新的登录密码，设置后他手上的登录会失效，需要重新登录。",
                        color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = newPassword, onValueChange = { newPassword = it },
                        label = { Text("新密码") }, singleLine = true, modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // On success the dialog closes. On failure only a toast appears and
                        // resetTarget stays set, so the user can change the password and try
                        // again.
                        when (val r = vm.repo.adminReset(a.id, newPassword)) {
                            is Outcome.Ok -> {
                                resetTarget = null
                                ctx.toast("密码已重置")
                            }
                            is Outcome.Fail -> {
                                ctx.toast(r.message); if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
                            }
                        }
                    }
                }) { Text("确定", color = MaterialTheme.colorScheme.primary) }
            },
            dismissButton = {
                TextButton(onClick = { resetTarget = null }) {
                    Text("取消", color = MaterialTheme.colorScheme.onSurface)
                }
            }
        )
    }

    // Shown while deleteTarget is non-null. The confirm dialog is marked as a danger action.
    deleteTarget?.let { a ->
        CwConfirmDialog(
            title = "删除账号",
            message = "确定删除「${a.realname.ifBlank { a.username }}」这个账号吗？删除后该账号无法登录，操作日志中的记录会保留。",
            confirmText = "删除",
            danger = true,
            onConfirm = {
                scope.launch {
                    when (val r = vm.repo.adminDelete(a.id)) {
                        is Outcome.Ok -> {
                            deleteTarget = null
                            refreshKey++
                            ctx.toast("已删除")
                        }
                        is Outcome.Fail -> {
                            // Unlike the reset dialog, this dialog also closes on failure. The
                            // list is not reloaded, so the row stays visible.
                            ctx.toast(r.message); deleteTarget = null
                            if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
                        }
                    }
                }
            },
            onDismiss = { deleteTarget = null }
        )
    }
}

/** 顶部栏：返回 + 新增账号（普通管理员不显示新增）。 */
@Composable
private fun 账号管理顶部栏(是普通管理员: Boolean, 新增中: Boolean, onBack: () -> Unit, onAdd: () -> Unit) {
    // The add button is disabled while the add dialog is open, so a second tap cannot stack
    // another add action.
    CwTopBar("账号管理", onBack) {
        if (!是普通管理员) TextButton(onClick = onAdd, enabled = !新增中) { Text("新增") }
    }
}

// 新增或编辑管理员账号的对话框
@Composable
private fun 账号编辑框(
    model: AppViewModel,
    row: AdminRow?,
    sites: List<SiteBrief>,
    canAssignSite: Boolean,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember has no key on row. The fields are seeded once, when the dialog enters composition.
    // Closing removes the dialog, so reopening it for another row seeds the fields again.
    val account = remember { mutableStateOf(row?.username ?: "") }
    val realname = remember { mutableStateOf(row?.realname ?: "") }
    val password = remember { mutableStateOf("") }
    val duty = remember { mutableStateOf(row?.duty ?: "") }
    val phone = remember { mutableStateOf(row?.phone ?: "") }
    val remark = remember { mutableStateOf(row?.remark ?: "") }
    // These defaults apply to a new account: ROLE_NORMAL, siteId 0 and status 1 (enabled).
    val role = remember { mutableStateOf(row?.role ?: ROLE_NORMAL) }
    val siteId = remember { mutableStateOf(row?.siteId ?: 0) }
    val status = remember { mutableStateOf(row?.status ?: 1) }
    val saving = remember { mutableStateOf(false) }
    // 非系统管理员编辑自己时，不可改登录账号、角色、归属村和账号状态
    val onlyEditSelf = row != null && row.isSelf == 1 && model.adminRole != ROLE_SYSTEM

    // Dismissing by tapping outside or pressing back is ignored while a save is in flight, so the
    // coroutine never reports into a dialog that has already closed.
    AlertDialog(
        onDismissRequest = { if (!saving.value) onClose() },
        title = { Text(if (row == null) "新增管理员" else "编辑管理员", fontSize = 17.sp) },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                // When onlyEditSelf is true, the field keeps the row's username. That value is
                // still trimmed and sent in the body.
                OutlinedTextField(
                    value = account.value, onValueChange = { account.value = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("登录账号") },
                    enabled = !onlyEditSelf,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = realname.value, onValueChange = { realname.value = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("真实姓名") },
                )
                Spacer(Modifier.height(8.dp))
                // The password starts empty even when editing, and it is sent untrimmed. For an
                // existing row, the label tells the user that a blank password leaves it
                // unchanged.
                OutlinedTextField(
                    value = password.value, onValueChange = { password.value = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                    label = { Text(if (row == null) "初始密码" else "新密码（留空不修改）") },
                    keyboardOptions = KeyboardOptions.Default,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = duty.value, onValueChange = { duty.value = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("职务") },
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = phone.value, onValueChange = { phone.value = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("电话") },
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = remark.value, onValueChange = { remark.value = it },
                    modifier = Modifier.fillMaxWidth(), singleLine = true, label = { Text("备注") },
                )
                // When onlyEditSelf is true, the role, site and status pickers are hidden. The
                // body still sends role, site_id and status, which keep the values seeded from the
                // row.
                if (!onlyEditSelf) {
                    Spacer(Modifier.height(12.dp)); Text("角色", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each of the three roles is a weighted chip that fills a third of the
                        // row. The chip label is the role string with "管理员" removed.
                        for (r in listOf(ROLE_SYSTEM, ROLE_SUPER, ROLE_NORMAL)) {
                            val selected = role.value == r
                            Box(
                                modifier = Modifier.weight(1f)
                                    .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
                                    .clickable { role.value = r }.padding(vertical = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) { Text(r.replace("管理员", ""), color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface, fontSize = 12.sp) }
                        }
                    }
                    // The site picker appears only for non-system roles and only when sites were
                    // loaded. Switching the role to system hides the picker but leaves siteId as
                    // it was, and the body still sends that value.
                    if (role.value != ROLE_SYSTEM && sites.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp)); Text("归属村", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(6.dp))
                        Column {
                            // Sites are laid out two per row. For example, five sites give chunks
                            // of 2, 2 and 1.
                            for (chunk in sites.chunked(2)) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    for (s in chunk) {
                                        val selected = siteId.value == s.id
                                        Box(
                                            modifier = Modifier.weight(1f)
                                                .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
                                                .clickable { siteId.value = s.id }.padding(vertical = 8.dp),
                                            contentAlignment = Alignment.Center,
                                        ) { Text(s.name, color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface, fontSize = 12.sp) }
                                    }
                                    // Pads a short chunk with one weighted spacer. In the
                                    // five-site example, the last site then takes half the width,
                                    // matching the chips above it.
                                    repeat(2 - chunk.size) { Spacer(modifier = Modifier.weight(1f)) }
                                }
                                Spacer(Modifier.height(6.dp))
                            }
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("账号状态", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.padding(start = 10.dp))
                        // Status is stored as 1 for enabled and 0 for disabled. These are the same
                        // values that the list filter maps "已启用" and "已停用" to.
                        for ((v, label) in listOf(1 to "启用", 0 to "停用")) {
                            val sel = status.value == v
                            Box(Modifier.background(if (sel) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp)).clickable { status.value = v }.padding(horizontal = 12.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) { Text(label, color = if (sel) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface, fontSize = 12.sp) }
                            Spacer(Modifier.padding(start = 6.dp))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (saving.value) return@TextButton
                    val a = account.value.trim()
                    if (a.isEmpty()) { Toast.makeText(ctx, "账号不能为空", Toast.LENGTH_LONG).show(); return@TextButton }
                    saving.value = true
                    scope.launch {
                        // The body reads the state values when the coroutine runs. id is 0 when
                        // row is null, which marks the request as a new account.
                        val body = mapOf(
                            "id" to (row?.id ?: 0), "username" to a, "realname" to realname.value.trim(), "password" to password.value,
                            "duty" to duty.value.trim(), "phone" to phone.value.trim(),
                            "remark" to remark.value.trim(), "role" to role.value, "site_id" to siteId.value, "status" to status.value,
                        )
                        // Before this call, the click handler has already checked for an in-flight
                        // save and an empty account. It set saving before launching the coroutine,
                        // so a second tap returns early even before recomposition disables the
                        // button.
                        val res = model.repo.adminSave(body)
                        // saving is cleared whether or not the call succeeded. On failure the
                        // dialog stays open with the inputs intact, so the user can retry. onDone
                        // runs only on success.
                        saving.value = false
                        // Shows the message returned by messageOrNull(), and "账号已保存" when there is
                        // none.
                        Toast.makeText(ctx, res.messageOrNull() ?: "账号已保存", Toast.LENGTH_LONG).show()
                        if (res.isOk) onDone()
                        // Runs after the toast and after onDone, so an expired session still shows
                        // the server's message first.
                        if ((res as? Outcome.Fail)?.code == Api.CODE_UNAUTHORIZED) model.markSessionExpired()
                    }
                },
                enabled = !saving.value,
            ) { Text(if (saving.value) "保存中…" else "保存", color = if (saving.value) Color.Gray else Color.Unspecified) }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !saving.value) { Text("取消") } },
    )
}
