package com.drabevio.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AdminRow
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import kotlinx.coroutines.launch

/**
 * Button order in the role picker follows this list. Role names are compared as literal strings in
 * the access check, the save check and the village picker, so keep the spellings identical.
 */
internal val 角色可选 = listOf("系统管理员", "村级管理员", "电工")

@Composable
fun AdminsScreen(model: AppViewModel, onBack: () -> Unit) {
    // 仅系统管理员可进入此页；防止从其它入口误入
    if (model.role != "系统管理员") { onBack(); return }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    var rows by remember { mutableStateOf<List<AdminRow>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }

    // 查询条件
    var qKeyword by remember { mutableStateOf("") }

    // 村列表（用于弹窗的归属选择）
    var sites by remember { mutableStateOf<List<com.drabevio.app.data.SiteBrief>>(emptyList()) }

    // 编辑弹窗
    var editRow by remember { mutableStateOf<AdminRow?>(null) }
    var showEdit by remember { mutableStateOf(false) }

    // 重置密码确认
    var resetTarget by remember { mutableStateOf<AdminRow?>(null) }
    // 删除确认
    var deleteTarget by remember { mutableStateOf<AdminRow?>(null) }

    // Uses qKeyword at call time. Typing alone never refetches; only the search button and the
    // actions after a change do.
    fun reload() {
        scope.launch {
            loading = true
            val res = model.repo.adminList(
                keyword = qKeyword,
            )
            // On failure rows keep their previous contents, so the list shows the last successful
            // result.
            if (res is com.drabevio.app.data.Outcome.Ok) rows = res.value
            else if (res is com.drabevio.app.data.Outcome.Fail) Toast.makeText(context, res.message, Toast.LENGTH_LONG).show()
            loading = false
        }
    }

    // Runs once when the screen enters composition. reload() launches separately, so the account
    // list and the village list load concurrently. If the village list fails, sites stays empty
    // and non-admin accounts cannot pass the village check.
    LaunchedEffect(Unit) {
        reload()
        val sitesRes = model.repo.siteListWithOwner()
        if (sitesRes is com.drabevio.app.data.Outcome.Ok) {
            sites = sitesRes.value
                .map { com.drabevio.app.data.SiteBrief(it.id, it.site_code, it.site_name) }
        }
    }

    Column(Modifier.fillMaxSize().background(Surface).imePadding()) {
        TopBar(title = "账号管理", onBack = onBack)

        // 顶部查询 + 新增入口
        Column(Modifier.fillMaxWidth().background(CardBg).padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = qKeyword,
                    onValueChange = { qKeyword = it },
                    label = { Text("搜索 用户名 / 姓名") },
                    singleLine = true, shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Button(onClick = { reload() }) { Icon(Icons.Default.Search, null); Text("查询") }
                Spacer(Modifier.width(6.dp))
                OutlinedButton(onClick = { editRow = null; showEdit = true }) {
                    Icon(Icons.Default.Add, null); Text("新增")
                }
            }
        }

        when {
            // loading is checked first, so the list is hidden behind the spinner during every
            // refresh instead of flashing the empty hint.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            rows.isEmpty() -> EmptyHint("暂无账号数据")
            else -> LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id ties each card to its account across reloads. LazyColumn throws on
                // duplicate keys, so ids must be unique.
                items(rows, key = { it.id }) { row ->
                    账号卡(
                        行 = row,
                        onEdit = { editRow = row; showEdit = true },
                        onToggle = {
                            scope.launch {
                                // The list refetches only on success, so a failed toggle leaves
                                // the card showing its old status.
                                val outcome = model.repo.adminToggle(row.id, row.status)
                                if (outcome is Outcome.Ok) reload()
                                else if (outcome is Outcome.Fail) {
                                    Toast.makeText(context, outcome.message, Toast.LENGTH_LONG).show()
                                    // The message is shown before the session is marked expired,
                                    // so the user sees why.
                                    if (outcome.code == 401) model.markSessionExpired()
                                }
                            }
                        },
                        onReset = { resetTarget = row },
                        onDelete = { deleteTarget = row },
                    )
                }
            }
        }
    }

    // 新增 / 编辑
    if (showEdit) {
// isNew is derived from editRow being null. The dialog's remembered fields are filled from 行 only
// when it enters composition, so showEdit must go false between uses, or a different row would
// show stale values.
账号编辑框(
            vm = model,
            行 = editRow,
            sites = sites,
            isNew = editRow == null,
            onDone = { showEdit = false; reload() },
            onClose = { showEdit = false },
        )
    }

    // 确认弹窗：重置密码 / 删除
    resetTarget?.let { r ->
ConfirmDialog(
            title = "重置密码",
            body = "将 ${r.realname ?: r.username} 的密码重置为 \"123456\"，是否继续？",
            onConfirm = {
                scope.launch {
                    // The same literal appears in the dialog body and the success toast; keep all
                    // three in sync.
                    val outcome = model.repo.adminResetPassword(r.id, "123456")
                    if (outcome is Outcome.Ok) Toast.makeText(context, "已重置，请提示对方用 123456 登录并改密", Toast.LENGTH_LONG).show()
                    else if (outcome is Outcome.Fail) {
                        Toast.makeText(context, outcome.message, Toast.LENGTH_LONG).show()
                        if (outcome.code == 401) model.markSessionExpired()
                    }
                    // The dialog closes and the list refetches after both success and failure.
                    resetTarget = null
                    reload()
                }
            },
            onDismiss = { resetTarget = null },
        )
    }
    deleteTarget?.let { r ->
ConfirmDialog(
            title = "删除账号",
            body = "确定删除账号 ${r.realname ?: r.username}？此操作不可撤销。",
            onConfirm = {
                scope.launch {
                    val outcome = model.repo.adminDelete(r.id)
                    if (outcome is Outcome.Ok) Toast.makeText(context, "已删除", Toast.LENGTH_LONG).show()
                    else if (outcome is Outcome.Fail) {
                        Toast.makeText(context, outcome.message, Toast.LENGTH_LONG).show()
                        if (outcome.code == 401) model.markSessionExpired()
                    }
                    // The dialog closes and the list refetches whether or not the delete
                    // succeeded.
                    deleteTarget = null
                    reload()
                }
            },
            onDismiss = { deleteTarget = null },
        )
    }
}


/**
 * Shared add/edit dialog. 行 == null means a new account.
 */
@Composable
private fun 账号编辑框(
    vm: AppViewModel,
    行: AdminRow?,
    sites: List<com.drabevio.app.data.SiteBrief>,
    isNew: Boolean,
    onDone: () -> Unit,
    onClose: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // 字段初始值
    var username by remember { mutableStateOf(行?.username ?: "") }
    var realname by remember { mutableStateOf(行?.realname ?: "") }
    var password by remember { mutableStateOf("") }  // 新增才必填
    var duty by remember { mutableStateOf(行?.duty ?: "") }
    var phone by remember { mutableStateOf(行?.phone ?: "") }
    var remark by remember { mutableStateOf(行?.remark ?: "") }
    var role by remember { mutableStateOf(行?.role ?: "村级管理员") }
    // 0 means no village. Non-admin roles must pick a positive id before saving.
    var siteId by remember { mutableStateOf(行?.site_id ?: 0) }
    // 1 is enabled and 0 is disabled, matching the switch below.
    var status by remember { mutableStateOf(行?.status ?: 1) }
    var 保存中 by remember { mutableStateOf(false) }
    // 编辑时，如果角色是系统管理员且 site_id=0 合法
    // 其它角色（村级/电工）必须指定归属村

    // 校验表单后提交保存
    fun 保存() {
        // The blank check runs on raw input, but the values are trimmed when the map is built, so
        // " ab " is sent as "ab".
        if (username.isBlank() || realname.isBlank()) {
            Toast.makeText(context, "账号与姓名必填", Toast.LENGTH_SHORT).show(); return
        }
        // Only new accounts need a password. When editing, password stays empty, and the
        // isNotBlank test below keeps it out of the request.
        if (行 == null && password.length < 6) {
            Toast.makeText(context, "新增账号必须设置密码（至少 6 位）", Toast.LENGTH_LONG).show(); return
        }
        // siteId is not reset when switching to 系统管理员, so the village last picked (0 if none) is
        // still sent as site_id.
        if (role != "系统管理员" && siteId <= 0) {
            Toast.makeText(context, "村级账号必须指定归属村", Toast.LENGTH_LONG).show(); return
        }
        val 提交 = buildMap {
            // id is 0 when 行 is null.
            put("id", 行?.id ?: 0)
            put("username", username.trim())
            put("realname", realname.trim())
            put("duty", duty.trim())
            put("phone", phone.trim())
            put("remark", remark.trim())
            put("role", role)
            put("status", status)
            put("site_id", siteId)
            if (password.isNotBlank()) put("password", password)
        }
        scope.launch {
            保存中 = true
            val outcome = vm.repo.adminSave(提交)
            when (outcome) {
                is Outcome.Ok -> { Toast.makeText(context, "账号已保存", Toast.LENGTH_SHORT).show(); onDone() }
                is Outcome.Fail -> { Toast.makeText(context, outcome.message, Toast.LENGTH_LONG).show()
                    if (outcome.code == 401) vm.markSessionExpired() }
            }
            // Reset after either outcome. On success onDone has already closed the dialog.
            保存中 = false
        }
    }

    // Outside taps and back are ignored while a save is in flight.
    AlertDialog(
        onDismissRequest = { if (!保存中) onClose() },
        title = { Text(if (isNew) "新增账号" else "编辑账号") },
        text = {
            Column {
                OutlinedTextField(value = username, onValueChange = { username = it },
                    label = { Text("用户名 *") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = realname, onValueChange = { realname = it },
                    label = { Text("姓名 *") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp))
                Spacer(Modifier.height(8.dp))
                // When editing, the field is disabled and displays fixed text, so password state
                // never changes.
                OutlinedTextField(value = if (isNew) password else "（保持不变，如需重置请用右上角“重置密码”）",
                    enabled = isNew,
                    onValueChange = { password = it },
                    label = { Text(if (isNew) "初始密码 *（≥6位）" else "密码＊不可修改") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = duty, onValueChange = { duty = it },
                    label = { Text("职务") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = phone, onValueChange = { phone = it },
                    label = { Text("联系电话") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = remark, onValueChange = { remark = it },
                    label = { Text("备注") }, modifier = Modifier.fillMaxWidth(), minLines = 2,
                    shape = RoundedCornerShape(10.dp))
                Spacer(Modifier.height(8.dp))

                // 角色
                Text("角色", color = TextSecondary, fontSize = 13.sp)
                Row {
                    角色可选.forEach { r ->
                        val selected = role == r
                        OutlinedButton(
                            onClick = { role = r },
                            modifier = Modifier.padding(end = 6.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = if (selected)
                                    androidx.compose.material3.MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                                else Color.Transparent
                            ),
                        ) { Text(r) }
                    }
                }
                Spacer(Modifier.height(8.dp))

                // 归属村（根据角色）
                if (role != "系统管理员") {
                    Text("归属村 *（必选）", color = TextSecondary, fontSize = 13.sp)
                    // This is remembered inside the role branch, so the menu's open state is
                    // discarded when the role switches to 系统管理员 and back.
                    var siteMenuOpen by remember { mutableStateOf(false) }
                    // Shows the prompt when siteId is 0 or is not in sites, for example when the
                    // village list failed to load.
                    val siteName = sites.firstOrNull { it.id == siteId }?.site_name ?: "请选择村"
                    Button(onClick = { siteMenuOpen = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(siteName)
                    }
                    DropdownMenu(expanded = siteMenuOpen, onDismissRequest = { siteMenuOpen = false }) {
                        sites.forEach { s ->
                            DropdownMenuItem(text = { Text(s.site_name) }, onClick = {
                                siteId = s.id; siteMenuOpen = false
                            })
                        }
                    }
                } else {
                    Text("系统管理员不绑定具体村", color = TextSecondary, fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))

                // 状态
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Any status other than 1 is displayed as 禁用 and is sent unchanged unless the
                    // switch is toggled.
                    Switch(checked = status == 1, onCheckedChange = { status = if (it) 1 else 0 })
                    Spacer(Modifier.width(6.dp))
                    Text(if (status == 1) "启用" else "禁用")
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !保存中,
                onClick = { 保存() },
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("取消") } },
    )
}
