/*
 * Renders the signed-in admin's "me" screen as one scrolling column. It shows a header card,
 * account details, a current-site switcher, a tool grid, a server row and update/logout rows, plus
 * three dialogs, each opened by a local boolean flag. A LaunchedEffect keyed on a reload counter
 * fetches the profile and site list from vm.repo and copies name, role, duty and site name into
 * the view model, which the header reads. A successful site switch bumps that counter so the fetch
 * runs again. The password dialog checks its input locally before calling the repository, and a
 * busy flag locks it while the call runs.
 */
package com.drabevio.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AdminInfo
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.SiteBrief
import com.drabevio.app.data.prettyTime
import kotlinx.coroutines.launch

/** 我的：头图用户卡 + 账号信息 + 当前村 + 功能宫格 + 服务器 + 关于 */
@Composable
fun MeContent(
    vm: AppViewModel,
    onOpenTool: (String) -> Unit,
    onCheckUpdate: () -> Unit,
    onLoggedOut: () -> Unit,
    onChangeServer: () -> Unit,
) {
    val ctx = LocalContext.current
    // Scope for the click-handler coroutines (site switch, password change, logout); it belongs to
    // this composition, so those jobs are cancelled when MeContent leaves.
    val scope = rememberCoroutineScope()
    // Stays null until the first successful me() call; while null, the whole account-info section
    // is skipped.
    var me by remember { mutableStateOf<AdminInfo?>(null) }
    var sites by remember { mutableStateOf<List<SiteBrief>>(emptyList()) }
    var showSites by remember { mutableStateOf(false) }
    var showPwdDialog by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    // An empty string means no error; anything else shows the error card. Only a successful me()
    // clears it, and a failed site switch also writes to it.
    var error by remember { mutableStateOf("") }
    // Only used as the LaunchedEffect key; every increment restarts the profile and site fetch.
    var reload by remember { mutableStateOf(0) }

    // 改密表单状态
    var pwd1 by remember { mutableStateOf("") }
    var pwd2 by remember { mutableStateOf("") }
    // True while changePassword is in flight; it disables both fields, both buttons and
    // outside-tap dismissal.
    var pwdBusy by remember { mutableStateOf(false) }
    var pwdError by remember { mutableStateOf("") }

    // Runs on first composition and again on each reload change, cancelling any run still in
    // progress. me() and sites() are called one after the other, so the site list waits for the
    // profile call whether or not it failed.
    LaunchedEffect(reload) {
        when (val r = vm.repo.me()) {
            is Outcome.Ok -> {
                me = r.value
                error = ""
                // A null duty is passed as an empty string. The header reads the view-model values
                // set here, not me, so it can show names before the account section appears.
                vm.updateAdmin(r.value.realname, r.value.role, r.value.duty ?: "")
                vm.updateSiteName(r.value.siteName)
            }
            is Outcome.Fail -> {
                error = r.message
                // Only the unauthorized code marks the session expired; any other failure just
                // shows its message.
                if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
            }
        }
        // A failed sites() call is ignored and the previous list is kept; on the first load that
        // list is empty, which hides the site section.
        when (val s = vm.repo.sites()) { is Outcome.Ok -> sites = s.value; else -> {} }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = CwStyle.页边距),
    ) {
        Spacer(Modifier.height(CwStyle.页边距))

        // 头图用户卡
        CwGradientHeader {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(46.dp).clip(CircleShape)
                        .background(Color(0x33FFFFFF)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Avatar letter is the first character of adminName, e.g. "张三" gives "张"; a
                    // blank name falls back to "管".
                    Text(
                        vm.adminName.take(1).ifBlank { "管" },
                        color = CwStyle.头图主文字, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(13.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        vm.adminName.ifBlank { "管理员" },
                        color = CwStyle.头图主文字, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Blank parts are dropped before joining, e.g. role "管理员" with blank site name
                    // shows just "管理员"; if both are blank it shows "—".
                    Text(
                        listOf(vm.adminRole, vm.siteName).filter { it.isNotBlank() }
                            .joinToString(" · ").ifBlank { "—" },
                        color = CwStyle.头图次文字, fontSize = 13.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        if (error.isNotEmpty()) {
            Spacer(Modifier.height(CwStyle.卡间距))
            CwCard { Text(error, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
        }

        // 账号信息
        me?.let { a ->
            CwSectionTitle("账号信息")
            CwGroup {
                CwGroupRow(title = "登录账号", value = a.username)
                // Each optional row puts its divider before itself, so the group never starts with
                // a divider and none doubles up when a row is skipped.
                if (!a.duty.isNullOrBlank()) { CwGroupDivider(); CwGroupRow(title = "职务", value = a.duty) }
                if (!a.phone.isNullOrBlank()) {
                    CwGroupDivider()
                    // The phone row is tappable only when a phone number exists; tapping opens the
                    // dialer through dial.
                    CwGroupRow(title = "手机号", value = a.phone, onClick = { dial(ctx, a.phone) })
                }
                CwGroupDivider()
                // A null lastLoginAt is passed to prettyTime as an empty string.
                CwGroupRow(title = "上次登录", value = prettyTime(a.lastLoginAt ?: ""))
                CwGroupDivider()
                CwGroupRow(title = "登录次数", value = "${a.loginCount} 次")
            }
        }

        // 多站点切换（只能切未到期的站点）
        if (sites.isNotEmpty()) {
            // Shown only when the site list is non-empty; the row title is vm.siteName, which can
            // be blank until a fetch sets it.
            CwSectionTitle("当前村（分站）")
            CwGroup {
                CwGroupRow(
                    title = vm.siteName,
                    actionText = "切换",
                    onClick = { showSites = true },
                )
            }
        }

        // 功能宫格
        CwSectionTitle("功能")
        // Entries come from TOOL_ENTRIES, filtered by visibleFor on the current role. The
        // "password" key is handled here by opening the dialog; every other key goes to
        // onOpenTool.
        CwEntryGrid(
            itemsList = TOOL_ENTRIES.filter { it.visibleFor(vm.adminRole) }
                .map { CwEntryItem(it.key, it.label, it.icon, it.color) },
            columns = 4,
            onClick = { key ->
                if (key == "password") {
                    // Clears earlier input and errors so each opening of the dialog starts empty.
                    pwd1 = ""; pwd2 = ""; pwdError = ""
                    showPwdDialog = true
                } else onOpenTool(key)
            },
        )

        // 服务器
        CwSectionTitle("服务器")
        CwGroup {
            CwGroupRow(
                title = vm.baseUrl.removePrefix("https://").removePrefix("http://"),
                leadingIcon = Icons.Filled.Dns,
                iconTint = if (vm.baseUrl.startsWith("https://")) MaterialTheme.colorScheme.secondary
                else MaterialTheme.colorScheme.error,
                subtitle = if (vm.baseUrl.startsWith("https://")) "已启用加密传输" else "未加密传输（建议改用 https）",
                actionText = "更换",
                onClick = onChangeServer,
            )
        }

        // 账号与关于
        CwSectionTitle("账号与关于")
        CwGroup {
            CwGroupRow(
                title = "检查更新",
                leadingIcon = 更新图标,
                iconTint = CwStyle.成功色,
                subtitle = "当前版本 v1.6.6",
                onClick = onCheckUpdate,
            )
            CwGroupDivider()
            // The row only raises the confirm flag; logging out happens in the dialog's onConfirm.
            CwGroupRow(
                title = "退出登录",
                leadingIcon = Icons.Filled.Logout,
                iconTint = MaterialTheme.colorScheme.error,
                isDestructive = true,
                onClick = { showLogout = true },
            )
        }

        Spacer(Modifier.height(18.dp))
        Text(
            "村务管理系统 安卓客户端 v1.6.6",
            modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp, textAlign = TextAlign.Center,
        )
    }

    // 切换站点对话框（已到期的站点不可点）
    if (showSites) {
        AlertDialog(
            onDismissRequest = { showSites = false },
            confirmButton = {
                TextButton(onClick = { showSites = false }) { Text("关闭") }
            },
            title = { Text("切换村") },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    for (site in sites) {
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable(enabled = !site.expired) {
                                    showSites = false
                                    scope.launch {
                                        // On success, reload++ restarts the LaunchedEffect so the
                                        // profile and site name are fetched again; on failure the
                                        // message goes to the main error card.
                                        when (val r = vm.switchSite(site)) {
                                            is Outcome.Ok -> reload++
                                            is Outcome.Fail -> error = r.message
                                        }
                                    }
                                }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    site.name,
                                    color = if (site.expired) MaterialTheme.colorScheme.onSurfaceVariant
                                    else MaterialTheme.colorScheme.onSurface,
                                    fontSize = 15.sp,
                                )
                                if (site.expired) {
                                    Text(
                                        "已到期，需续费后才能进入",
                                        color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
                                    )
                                }
                            }
                            // The current site is matched by name, so any site whose name equals
                            // vm.siteName gets the badge.
                            if (site.name == vm.siteName) {
                                CwBadge("当前", MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                }
            },
        )
    }

    // 改密对话框（无"忘记密码"入口）
    if (showPwdDialog) {
        AlertDialog(
            onDismissRequest = { if (!pwdBusy) showPwdDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !pwdBusy,
                    onClick = {
                        when {
                            // The checks run in order: length first, then match. For example,
                            // "12345"/"12345" fails on length, and "123456"/"123457" fails on
                            // mismatch. Only input that passes both reaches the server.
                            pwd1.length < 6 -> pwdError = "密码至少 6 位"
                            pwd1 != pwd2 -> pwdError = "两次输入的密码不一样"
                            else -> {
                                // Busy is set before launching, which disables the button at once
                                // so a second tap cannot start a second request.
                                pwdBusy = true
                                scope.launch {
                                    // Both entries are sent. On success the dialog closes; on
                                    // failure it stays open with the server's message.
                                    when (val r = vm.repo.changePassword(pwd1, pwd2)) {
                                        is Outcome.Ok -> showPwdDialog = false
                                        is Outcome.Fail -> pwdError = r.message
                                    }
                                    // Reset after either outcome, so the user can retry or cancel
                                    // after a failure.
                                    pwdBusy = false
                                }
                            }
                        }
                    },
                ) { Text("确定") }
            },
            dismissButton = {
                TextButton(enabled = !pwdBusy, onClick = { showPwdDialog = false }) { Text("取消") }
            },
            title = { Text("修改密码") },
            text = {
                Column {
                    OutlinedTextField(
                        value = pwd1, onValueChange = { pwd1 = it; pwdError = "" },
                        label = { Text("新密码（至少 6 位）") }, enabled = !pwdBusy,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = pwd2, onValueChange = { pwd2 = it; pwdError = "" },
                        label = { Text("再输入一次") }, enabled = !pwdBusy,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    if (pwdError.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(pwdError, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "改完之后，其他手机上登录的同一账号会被退出，需要重新登录；这台手机保持登录。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                    )
                }
            },
        )
    }

    // The flag is cleared before the coroutine starts, so the dialog goes away even while logout
    // is still running.
    if (showLogout) {
        CwConfirmDialog(
            title = "退出登录",
            message = "退出后需要重新输入账号密码。本机保存的服务器地址会保留。",
            confirmText = "退出", danger = true,
            onConfirm = {
                showLogout = false
                scope.launch {
                    // vm.logout() is awaited before onLoggedOut runs, so navigation happens only
                    // after the view model's logout call has finished.
                    vm.logout()
                    onLoggedOut()
                }
            },
            onDismiss = { showLogout = false },
        )
    }
}

/**
 * Opens the dialer with the number prefilled and does not place the call. Surrounding whitespace
 * is trimmed, and a blank number returns at once. The number is percent-encoded into the tel: URI,
 * e.g. "+1 555" becomes "%2B1%20555". runCatching swallows any exception from startActivity, so a
 * failure shows nothing.
 */
fun dial(ctx: Context, phone: String) {
    val n = phone.trim(); if (n.isEmpty()) return
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(n)}")))
    }
}

// 状态读写：MeContent 之外的片段（MeSiteSwitchRow、switchSiteAndReload、
// submitPasswordChange）经这些函数读写传给它们的状态。
internal fun meContentSites(s: MutableState<List<SiteBrief>>) = s.value
/**
 * Each setter only assigns s.value, so it triggers recomposition of whatever reads that state,
 * just like a write inside a composable.
 */
internal fun setMeContentShowSites(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun meContentReload(s: MutableState<Int>) = s.value
internal fun setMeContentReload(s: MutableState<Int>, v: Int) { s.value = v }
internal fun setMeContentError(s: MutableState<String?>, v: String) { s.value = v }
/**
 * Both password getters return the raw field text without trimming, the same values the dialog's
 * length and match checks use.
 */
internal fun meContentPwd1(s: MutableState<String>) = s.value
internal fun meContentPwd2(s: MutableState<String>) = s.value
internal fun setMeContentShowPwdDialog(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setMeContentPwdError(s: MutableState<String?>, v: String) { s.value = v }
internal fun setMeContentPwdBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
