/*
 * Renders one admin account card in a list and connects its buttons to page state and to
 * repository calls. The caller owns every MutableState passed in: the card only sets the editing
 * row, the row awaiting a password reset and the row awaiting deletion, while resetPassword and
 * deleteAdmin later read those pending rows and send the request. Enable/disable is sent straight
 * away from the card. After a toggle or delete succeeds, the reload counter goes up by one. On any
 * failure the message is shown as a long toast, and an unauthorized code also marks the session
 * expired.
 */
package com.drabevio.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AdminRow
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.SiteBrief
import com.drabevio.app.data.prettyTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each read/write helper only gets or sets the state's value; a write makes Compose recompose
 * whatever reads that state.
 */
private fun readAdmins(state: MutableState<List<AdminRow>>): List<AdminRow> = state.value
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readQuery(state: MutableState<String>): String = state.value
private fun readReload(state: MutableState<Int>): Int = state.value
private fun writeReload(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readEditText(state: MutableState<String>): String = state.value
private fun readCreateUsername(state: MutableState<String>): String = state.value
private fun readCreateDisplayName(state: MutableState<String>): String = state.value
private fun readCreatePassword(state: MutableState<String>): String = state.value
private fun readSites(state: MutableState<List<SiteBrief>>): List<SiteBrief> = state.value
private fun readSelected(state: MutableState<AdminRow?>): AdminRow? = state.value
private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readPendingReset(state: MutableState<AdminRow?>): AdminRow? = state.value
private fun readPendingDelete(state: MutableState<AdminRow?>): AdminRow? = state.value
private fun readNewPassword(state: MutableState<String>): String = state.value
private fun setPendingResetRow(state: MutableState<AdminRow?>, value: AdminRow?) {
    state.value = value
}
private fun setPendingDeleteRow(state: MutableState<AdminRow?>, value: AdminRow?) {
    state.value = value
}
private fun setNewPassword(state: MutableState<String>, value: String) {
    state.value = value
}
/**
 * Failure messages pass long = true so they stay on screen longer than success notices.
 */
private fun showToast(ctx: Context, msg: String, long: Boolean = false) {
    Toast.makeText(ctx, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}

/**
 * Runs the toggle request in a coroutine on the given scope. The success toast is picked from the
 * status the row had before the call, because the row object is not refreshed here.
 */
private fun toggleEnabled(
    scope: CoroutineScope,
    model: AppViewModel,
    ctx: Context,
    reload: MutableState<Int>,
    row: AdminRow,
) {
    scope.launch {
        when (val o = model.repo.adminToggle(row.id)) {
            is Outcome.Ok -> {
                // status 1 means the account was enabled before the toggle
                showToast(ctx, if (row.status == 1) "账号已停用" else "账号已启用")
                // Adding one means the value changes on every success (for example 3 becomes 4),
                // so anything keyed on reload fetches again even after repeated toggles.
                writeReload(reload, readReload(reload) + 1)
            }
            is Outcome.Fail -> {
                showToast(ctx, o.message, true)
                // Only the unauthorized code ends the session; other failures just show their
                // message and leave the state as it is.
                if (o.code == Api.CODE_UNAUTHORIZED) model.markSessionExpired()
            }
        }
    }
}

/**
 * With no pending row this returns and does nothing. A password shorter than 6 characters, such as
 * "12345", stops with a short toast before any request is made.
 */
private fun resetPassword(
    scope: CoroutineScope,
    pendingReset: MutableState<AdminRow?>,
    newPassword: MutableState<String>,
    ctx: Context,
    model: AppViewModel,
) {
    val row = readPendingReset(pendingReset) ?: return
    if (readNewPassword(newPassword).length < 6) {
        showToast(ctx, "密码至少 6 位")
        return
    }
    // The reload counter is not bumped here. On failure the pending row and the typed password are
    // kept, so the user can try again without typing it in again.
    scope.launch {
        when (val o = model.repo.adminReset(row.id, readNewPassword(newPassword))) {
            is Outcome.Ok -> {
                showToast(ctx, "密码已重置，请告知本人")
                // Clearing the pending row and then the password closes the reset flow and leaves
                // no old input for the next reset.
                setPendingResetRow(pendingReset, null)
                setNewPassword(newPassword, "")
            }
            is Outcome.Fail -> {
                showToast(ctx, o.message, true)
                if (o.code == Api.CODE_UNAUTHORIZED) model.markSessionExpired()
            }
        }
    }
}

/**
 * Deletes the row held in pendingDelete. This is the confirm step that comes after the card only
 * marked the row.
 */
private fun deleteAdmin(
    scope: CoroutineScope,
    pendingDelete: MutableState<AdminRow?>,
    model: AppViewModel,
    ctx: Context,
    reload: MutableState<Int>,
) {
    // A null pending row means nothing is waiting to be deleted, so no request is sent.
    val row = readPendingDelete(pendingDelete) ?: return
    scope.launch {
        when (val o = model.repo.adminDelete(row.id)) {
            is Outcome.Ok -> {
                showToast(ctx, "账号已删除")
                // The pending row is cleared first and then the list is told to reload, so the
                // deleted account drops out of view.
                setPendingDeleteRow(pendingDelete, null)
                writeReload(reload, readReload(reload) + 1)
            }
            is Outcome.Fail -> {
                showToast(ctx, o.message, true)
                if (o.code == Api.CODE_UNAUTHORIZED) model.markSessionExpired()
            }
        }
    }
}

/** 列表中的一行：账号卡，编辑 / 启停 / 重置密码 / 删除落到页面状态上。 */
@Composable
internal fun adminsScreenRowContent(
    row: AdminRow,
    scope: CoroutineScope,
    model: AppViewModel,
    ctx: Context,
    editing: MutableState<AdminRow?>,
    reload: MutableState<Int>,
    newPassword: MutableState<String>,
    pendingReset: MutableState<AdminRow?>,
    pendingDelete: MutableState<AdminRow?>,
) {
    // Edit and delete only record the row in page state. Reset also empties the password field so
    // that no earlier input carries over. Toggle goes to the server at once with no confirmation.
    账号卡(
        行 = row,
        onEdit = { editing.value = row },
        onToggle = { toggleEnabled(scope, model, ctx, reload, row) },
        onReset = { setPendingResetRow(pendingReset, row); setNewPassword(newPassword, "") },
        onDelete = { setPendingDeleteRow(pendingDelete, row) },
    )
}

/** 资料行（左色带 + 文案）。 */
@Composable
private fun 资料行(标签: String, 内容: String, 色: Color) =
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // A thin 3×14 dp strip in the given colour sits to the left of the label text.
        Box(modifier = Modifier.width(3.dp).height(14.dp).background(色))
        Spacer(Modifier.width(8.dp))
        Text("$标签：$内容", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }

/** 可操作的账号卡——编辑 / 启停 / 重置密码 / 删除。 */
@Composable
private fun 账号卡(
    行: AdminRow,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onReset: () -> Unit,
    onDelete: () -> Unit,
) {
    CwCard {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The display name falls back to the username when realname is blank.
                Text(行.realname.ifBlank { 行.username }, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.padding(start = 6.dp))
                // The badge colour depends on the role: the system role uses the error colour, the
                // super role uses 提醒色, and every other role uses primary.
                CwBadge(行.role, when (行.role) {
                    ROLE_SYSTEM -> MaterialTheme.colorScheme.error
                    ROLE_SUPER -> CwStyle.提醒色
                    else -> MaterialTheme.colorScheme.primary
                })
                // Any status other than 1 is shown as disabled, not only 0.
                if (行.status != 1) {
                    Spacer(Modifier.padding(start = 5.dp)); CwBadge("已停用", MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (行.isSelf == 1) {
                    Spacer(Modifier.padding(start = 5.dp)); CwBadge("我自己", CwStyle.成功色)
                }
            }
            Spacer(Modifier.height(6.dp)); Text("账号 ${行.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // A blank site name or the "——" placeholder counts as no site. In that case a
            // system-role account shows "全站" and any other role shows nothing.
            val 有效站点 = 行.siteName.takeIf { it.isNotBlank() && it != "——" }
            val 站点文字 = (有效站点 ?: if (行.role == ROLE_SYSTEM) "全站" else "")
            // Non-blank parts are joined with " · ". For example, site "A", duty null and phone
            // "123" give "A · 123". If all three are blank, the line is skipped.
            val 副描述 = listOf(站点文字, 行.duty ?: "", 行.phone ?: "").filter { it.isNotBlank() }.joinToString(" · ")
            if (副描述.isNotBlank()) { Spacer(Modifier.height(3.dp)); Text(副描述, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
            // 该账号的最近登录时间与次数（有记录时才显示）
            if (!行.lastLoginAt.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text("最后登录 ${prettyTime(行.lastLoginAt)}（共 ${行.loginCount} 次）", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // The action row appears only if at least one permission flag equals 1. With only
            // canRemove set, just the delete button shows.
            val 可管理 = 行.canManage == 1 || 行.canRemove == 1
            if (可管理) {
                Spacer(Modifier.height(4.dp))
                // 按钮组靠左，间距 2dp
                Row(verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Under canManage, edit and reset password always show, while the toggle is
                    // hidden on the user's own account.
                    if (行.canManage == 1) {
                        TextButton(onClick = onEdit) { Text("编辑") }
                        // 不能停用/解停自己
                        if (行.isSelf != 1) TextButton(onClick = onToggle) { Text(if (行.status == 1) "停用" else "启用") }
                        TextButton(onClick = onReset) { Text("重置密码") }
                    }
                    // Delete depends only on canRemove, not on canManage.
                    if (行.canRemove == 1) TextButton(onClick = onDelete) { Text("删除") }
                }
            }
        }
    }
}
