package com.drabevio.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AdminRow
import com.drabevio.app.data.AdminUpsertReq
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.SiteBrief
import kotlinx.coroutines.launch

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
    // remember has no key, so these fields are seeded from row only on first composition. Passing
    // a different row to an open dialog leaves the old values in place.
    val account = remember { mutableStateOf(row?.username ?: "") }
    val realname = remember { mutableStateOf(row?.realname ?: "") }
    // Password always starts empty, even when editing. It is sent without trimming, unlike the
    // other text fields, so leading or trailing spaces count.
    val password = remember { mutableStateOf("") }
    val duty = remember { mutableStateOf(row?.duty ?: "") }
    val phone = remember { mutableStateOf(row?.phone ?: "") }
    val remark = remember { mutableStateOf(row?.remark ?: "") }
    val role = remember { mutableStateOf(row?.role ?: "普通管理员") }
    // A new account starts with siteId 0 and status 1 (enabled) until the user picks otherwise.
    val siteId = remember { mutableStateOf(row?.siteId ?: 0) }
    val status = remember { mutableStateOf(row?.status ?: 1) }
    val saving = remember { mutableStateOf(false) }
    // 非系统管理员编辑自己时，不可改登录账号、角色、归属村和账号状态
    val onlyEditSelf = row != null && row.isSelf == 1 && model.adminRole != "系统管理员"

    // Back-press and outside taps are ignored while a save is in flight, so the dialog cannot
    // close before the result arrives and onDone runs.
    AlertDialog(
        onDismissRequest = { if (!saving.value) onClose() },
        title = { Text(if (row == null) "新增管理员" else "编辑管理员", fontSize = 17.sp) },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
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
                // values seeded from row are still sent back unchanged in the request body.
                if (!onlyEditSelf) {
                    Spacer(Modifier.height(12.dp)); Text("角色", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The button text strips 管理员, so 系统管理员 shows as 系统. The full string is
                        // what gets stored in role.
                        for (r in listOf("系统管理员", "超级管理员", "普通管理员")) {
                            val selected = role.value == r
                            Box(
                                modifier = Modifier.weight(1f)
                                    .background(if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
                                    .clickable { role.value = r }.padding(vertical = 8.dp),
                                contentAlignment = Alignment.Center,
                            ) { Text(r.replace("管理员", ""), color = if (selected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface, fontSize = 12.sp) }
                        }
                    }
                    // The site picker is hidden for 系统管理员 or when sites is empty. siteId keeps any
                    // earlier choice or the seeded value and is still sent on save.
                    if (role.value != "系统管理员" && sites.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp)); Text("归属村", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(6.dp))
                        Column {
                            // Sites are laid out two per row. For example, five sites give rows of
                            // 2, 2 and 1.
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
                                    // This pads a short final row with an empty weighted slot, so
                                    // a lone site keeps half the width instead of stretching
                                    // across the row.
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
                        // Status is stored as 1 for 启用 and 0 for 停用.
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
                        // The body reads the state values when the coroutine runs. id is null when
                        // row is null, which marks the request as a new account.
                        val body = AdminUpsertReq(
                            id = row?.id, account = a, realname = realname.value.trim(), password = password.value,
                            duty = duty.value.trim(), phone = phone.value.trim(),
                            remark = remark.value.trim(), role = role.value, siteId = siteId.value, status = status.value,
                        )
                        val res = model.adminUpsert(body)
                        // saving is cleared whether or not the call succeeded. On failure the
                        // dialog stays open with the inputs intact, so the user can retry. onDone
                        // runs only when res.ok is true.
                        saving.value = false
                        Toast.makeText(ctx, res.message, Toast.LENGTH_LONG).show()
                        if (res.ok) onDone()
                    }
                },
                enabled = !saving.value,
            ) { Text(if (saving.value) "保存中…" else "保存", color = if (saving.value) Color.Gray else Color.Unspecified) }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !saving.value) { Text("取消") } },
    )
}
