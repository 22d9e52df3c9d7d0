package com.drabevio.app.ui

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.drabevio.app.data.AdminRow
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.SiteBrief
import kotlinx.coroutines.launch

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
/**
 * Server failure messages use the long duration and local notices the short one.
 */
private fun showToast(ctx: android.content.Context, msg: String, long: Boolean = false) {
    Toast.makeText(ctx, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}

private fun toggleEnabled(
    scope: kotlinx.coroutines.CoroutineScope,
    model: AppViewModel,
    ctx: android.content.Context,
    reload: MutableState<Int>,
    row: AdminRow,
) {
    scope.launch {
        when (val o = model.repo.adminToggle(row.id)) {
            is Outcome.Ok -> {
                // status 1 means the account was enabled before the toggle
                showToast(ctx, if (row.status == 1) "账号已停用" else "账号已启用")
                // Bumping the counter changes its value, so anything keyed on it runs again; this
                // happens only after a successful call.
                writeReload(reload, readReload(reload) + 1)
            }
            is Outcome.Fail -> {
                showToast(ctx, o.message, true)
                // A 401 still shows the server message, then also marks the session as expired.
                if (o.code == 401) model.markSessionExpired()
            }
        }
    }
}

private fun resetPassword(
    scope: kotlinx.coroutines.CoroutineScope,
    pendingReset: MutableState<AdminRow?>,
    newPassword: MutableState<String>,
    ctx: android.content.Context,
    model: AppViewModel,
) {
    // With no row pending there is nothing to reset, so the call does nothing.
    val row = readPendingReset(pendingReset) ?: return
    // Passwords shorter than 6 characters are rejected here, before any request is sent.
    if (readNewPassword(newPassword).length < 6) {
        showToast(ctx, "密码至少 6 位")
        return
    }
    scope.launch {
        when (val o = model.repo.adminReset(row.id, readNewPassword(newPassword))) {
            is Outcome.Ok -> {
                showToast(ctx, "密码已重置，请告知本人")
                // The pending row and typed password are reset only on success; on failure both
                // stay as they were, so the same entry can be retried.
                setPendingResetRow(pendingReset, null)
                setNewPassword(newPassword, "")
            }
            is Outcome.Fail -> {
                showToast(ctx, o.message, true)
                if (o.code == 401) model.markSessionExpired()
            }
        }
    }
}

private fun deleteAdmin(
    scope: kotlinx.coroutines.CoroutineScope,
    pendingDelete: MutableState<AdminRow?>,
    model: AppViewModel,
    ctx: android.content.Context,
    reload: MutableState<Int>,
) {
    // With no row pending the call does nothing and no request is made.
    val row = readPendingDelete(pendingDelete) ?: return
    scope.launch {
        when (val o = model.repo.adminDelete(row.id)) {
            is Outcome.Ok -> {
                showToast(ctx, "账号已删除")
                // As with reset, the pending row stays set when the delete fails.
                setPendingDeleteRow(pendingDelete, null)
                writeReload(reload, readReload(reload) + 1)
            }
            is Outcome.Fail -> {
                showToast(ctx, o.message, true)
                if (o.code == 401) model.markSessionExpired()
            }
        }
    }
}
