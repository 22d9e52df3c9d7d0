package com.drabevio.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AdminRow
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.SiteBrief
import kotlinx.coroutines.launch

@Composable
fun AdminsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 当前登录账号的身份
    val isSuper = vm.adminRole == "系统管理员"
    // 既不是系统管理员也不是超级管理员
    val isAdminOnly = !isSuper && vm.adminRole != "超级管理员"

    // 账号列表
    var rows by remember { mutableStateOf(listOf<AdminRow>()) }
    // Starts true so the first frame shows loading before the effect runs.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Bumping this reloads the list even when no filter has changed, as after a save or delete.
    var refreshKey by remember { mutableStateOf(0) }

    // 搜索和筛选
    var searchInput by remember { mutableStateOf("") }
    // The list reloads on keyword, not searchInput, so typing does not fire a request until
    // keyword is set.
    var keyword by remember { mutableStateOf("") }
    var roleFilter by remember { mutableStateOf("全部") }
    var statusFilter by remember { mutableStateOf("全部") }
    // 状态筛选的显示文字和传给后台的值，找不到就是「全部」
    val statusChoices = listOf("全部" to "全部", "已启用" to "1", "已停用" to "0")
    // Maps the shown label to the value sent to the server, so "已停用" sends "0" and "已启用" sends
    // "1". Any label not in statusChoices falls back to "全部".
    val statusFilterKey = statusChoices.firstOrNull { it.first == statusFilter }?.second ?: "全部"

    // 条件变化或刷新时重新加载账号列表
    LaunchedEffect(refreshKey, keyword, roleFilter, statusFilter) {
        loading = true
        error = ""
        // Only page 1 is requested, with up to 200 accounts; rows past that are not shown.
        when (val r = vm.repo.adminList(1, 200, keyword, roleFilter, statusFilterKey)) {
            is Outcome.Ok -> rows = r.value.items
            is Outcome.Fail -> {
                error = r.message
                // Clears the old rows on failure so results from earlier filters are not shown
                // under the error.
                rows = emptyList()
                if (r.code == 401) vm.markSessionExpired()
            }
        }
        loading = false
    }

    // 站点列表给编辑框用，只有系统管理员才加载
    var sites by remember { mutableStateOf(listOf<SiteBrief>()) }
    LaunchedEffect(Unit) {
        // The Unit key means sites load once per entry into the screen. Only 系统管理员 accounts
        // request them, and everyone else keeps an empty list.
        if (!isSuper) return@LaunchedEffect
        when (val r = vm.repo.sites()) {
            is Outcome.Ok -> sites = r.value
            is Outcome.Fail -> if (r.code == 401) vm.markSessionExpired()
        }
    }

    // null=关闭；非 null=当前正在编辑的账号
    var editing by remember { mutableStateOf<AdminRow?>(null) }
    var showAdd by remember { mutableStateOf(false) }
    var resetTarget by remember { mutableStateOf<AdminRow?>(null) }
    var deleteTarget by remember { mutableStateOf<AdminRow?>(null) }
    var newPassword by remember { mutableStateOf("") }

    Scaffold(
        topBar = { 账号管理顶部栏(isAdminOnly, showAdd, onBack) { showAdd = true } },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize()
        ) { 账号管理表格区(vm, isSuper, isAdminOnly, rows, loading, error, refreshKey, searchInput, { searchInput = it }, keyword, { keyword = it }, roleFilter, { roleFilter = it }, statusFilter, { statusFilter = it }, statusChoices, scope, { refreshKey++ }, ctx, { editing = it }, { resetTarget = it; newPassword = "" }, { deleteTarget = it }) }
    }

    // 新增时不带账号，编辑时带当前账号
    val editRow = if (showAdd) null else editing
    // showAdd takes priority in editRow, so if both are set the dialog opens empty for a new
    // account.
    if (showAdd || editing != null) {
        // Closing and saving both clear both flags. Only saving also reloads the list.
        账号编辑框(vm, editRow, sites, isSuper, { showAdd = false; editing = null }) {
            showAdd = false
            editing = null
            refreshKey++
        }
    }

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
                        when (val r = vm.repo.adminResetPass(a.id, newPassword)) {
                            is Outcome.Ok -> {
                                // The dialog closes only on success. On failure it stays open with
                                // the typed password so it can be retried.
                                resetTarget = null
                                ctx.toast("密码已重置")
                            }
                            is Outcome.Fail -> {
                                ctx.toast(r.message); if (r.code == 401) vm.markSessionExpired()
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

    deleteTarget?.let { a ->
        CwConfirmDialog(
            title = "删除账号",
            message = "确定删除「${a.realname.ifBlank { a.username }}」这个账号吗？删除后该账号无法登录，操作日志中的记录会保留。",
            confirmText = "删除",
            dangerConfirm = true,
            onConfirm = {
                scope.launch {
                    when (val r = vm.repo.adminDelete(a.id)) {
                        is Outcome.Ok -> {
                            deleteTarget = null
                            refreshKey++
                            ctx.toast("已删除")
                        }
                        is Outcome.Fail -> {
                            // Unlike the reset dialog, this one closes on failure as well as
                            // success.
                            ctx.toast(r.message); deleteTarget = null
                            if (r.code == 401) vm.markSessionExpired()
                        }
                    }
                }
            },
            onDismiss = { deleteTarget = null }
        )
    }
}
