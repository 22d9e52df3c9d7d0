/*
 * Shows the signed-in admin's profile and lets them edit it. A LaunchedEffect loads the profile
 * once through vm.repo.me(), fills the editable fields, and then clears the loading flag. The
 * Scaffold then shows one of three things: the error, the loading view, or a scrolling form. The
 * form has a read-only account card, a card for name, duty and phone, and a password card. Each
 * button checks its input, then starts a coroutine in scope, guarded by its own saving flag. Any
 * failure with Api.CODE_UNAUTHORIZED calls vm.markSessionExpired(), and so does a successful
 * password change.
 */
package com.drabevio.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AdminInfo
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.prettyTime
import kotlinx.coroutines.launch

/**
 * 【个人资料】页。
 * 可改：姓名 / 岗位 / 电话 / 密码
 * 只读：登录账号 / 角色 / 所属分站
 *
 * 保存后用 vm.updateAdmin 把姓名、岗位回写会话。
 * 改密码成功后提示并走重新登录。
 */
@Composable
fun ProfileScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Context captured once here and used only by toast below.
    val ctx = LocalContext.current
    // This scope is tied to the composition, so a save still running is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Stays null until me() returns Ok; the read-only rows fall back to empty text or 0 while it
    // is null.
    var me by remember { mutableStateOf<AdminInfo?>(null) }
    // Starts true so the first frame shows CwLoading rather than an empty form.
    var loading by remember { mutableStateOf(true) }
    // An empty string means no load failure; any non-empty value replaces the whole form.
    var error by remember { mutableStateOf("") }

    // 可修改的资料（拉到后才填）
    var realname by remember { mutableStateOf("") }
    // Duty and phone are nullable on AdminInfo, so the loader maps null to "" before putting them
    // in these fields.
    var duty by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // While true, the save button is disabled and shows its busy label, which blocks a second tap
    // during a save.
    var savingInfo by remember { mutableStateOf(false) }

    // 改密码
    var newPwd by remember { mutableStateOf("") }
    // Only compared with newPwd on the client side, but both values are still sent to
    // changePassword.
    var newPwd2 by remember { mutableStateOf("") }
    // Guards the password button the same way savingInfo guards the profile button.
    var savingPwd by remember { mutableStateOf(false) }

    // Short toast used for validation messages and for server results.
    fun toast(m: String) = Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show()

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        when (val r = vm.repo.me()) {
            is Outcome.Ok -> {
                // Both me and the editable fields are set from the same result, so the form opens
                // with the server values.
                me = r.value
                realname = r.value.realname
                duty = r.value.duty.orEmpty()
                phone = r.value.phone.orEmpty()
            }
            is Outcome.Fail -> {
                error = r.message
                // A 401-style code also ends the session, on top of showing the message.
                if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
            }
        }
        // Cleared in both branches; since error is checked first in the when, a failed load still
        // shows the error.
        loading = false
    }

    Scaffold(
        topBar = { CwTopBar("个人资料", onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        when {
            // The error branch is checked before loading, so a non-empty message always takes
            // priority.
            error.isNotEmpty() -> CwFail(error) {}
            loading -> CwLoading()
            else -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .verticalScroll(rememberScrollState())
            ) {
                // ── 账号信息（只读）────────────────
                CwSectionTitle("账号信息", topPad = 14.dp)
                CwCard(Modifier.padding(horizontal = CwStyle.页边距)) {
                    Column {
                        CwRow("登录账号", me?.username.orEmpty())
                        CwRow("角色", me?.role.orEmpty())
                        CwRow("所属分站", me?.siteName.orEmpty())
                        // prettyTime receives "" when lastLoginAt is missing.
                        CwRow("最后登录", prettyTime(me?.lastLoginAt.orEmpty()))
                        // A missing count shows as "0 次".
                        CwRow("登录次数", "${me?.loginCount ?: 0} 次")
                    }
                }

                // ── 可改的：姓名 / 岗位 / 电话 ──────
                CwSectionTitle("可修改的信息", topPad = CwStyle.区块上)
                CwCard(Modifier.padding(horizontal = CwStyle.页边距)) {
                    Column {
                        OutlinedTextField(
                            value = realname, onValueChange = { realname = it },
                            modifier = Modifier.fillMaxWidth(), label = { Text("姓名") }, singleLine = true,
                        )
                        Spacer(Modifier.height(10.dp))
                        OutlinedTextField(
                            value = duty, onValueChange = { duty = it },
                            modifier = Modifier.fillMaxWidth(), label = { Text("岗位/职务") }, singleLine = true,
                        )
                        Spacer(Modifier.height(10.dp))
                        OutlinedTextField(
                            value = phone, onValueChange = { phone = it },
                            modifier = Modifier.fillMaxWidth(), label = { Text("联系电话") }, singleLine = true,
                        )
                        Spacer(Modifier.height(14.dp))
                        // A blank name, such as "   ", is rejected with a toast before any
                        // coroutine starts. Duty and phone may be empty.
                        Button(
                            onClick = {
                                if (realname.isBlank()) { toast("姓名不能为空"); return@Button }
                                scope.launch {
                                    savingInfo = true
                                    // Values are trimmed here, and the same trimmed values are
                                    // written back to the session on success.
                                    when (val r = vm.repo.saveProfile(realname.trim(), duty.trim(), phone.trim())) {
                                        is Outcome.Ok -> {
                                            // 回写会话中的姓名和岗位
                                            vm.updateAdmin(realname.trim(), vm.adminRole, duty.trim())
                                            // On success the session keeps vm.adminRole unchanged,
                                            // because only name and duty are editable here.
                                            toast("资料已保存")
                                        }
                                        is Outcome.Fail -> { toast(r.message); if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
                                    }
                                    // Reset after either outcome so the button becomes usable
                                    // again.
                                    savingInfo = false
                                }
                            },
                            enabled = !savingInfo,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (savingInfo) "保存中…" else "保存资料") }
                    }
                }

                // ── 改密码 ──────────────────────────
                CwSectionTitle("修改密码", topPad = CwStyle.区块上)
                CwCard(Modifier.padding(horizontal = CwStyle.页边距)) {
                    Column {
                        OutlinedTextField(
                            value = newPwd, onValueChange = { newPwd = it },
                            modifier = Modifier.fillMaxWidth(), label = { Text("新密码（至少 6 位）") },
                            singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        )
                        Spacer(Modifier.height(10.dp))
                        OutlinedTextField(
                            value = newPwd2, onValueChange = { newPwd2 = it },
                            modifier = Modifier.fillMaxWidth(), label = { Text("再次输入新密码") },
                            singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        )
                        Spacer(Modifier.height(14.dp))
                        // Checks run in order. "12345" fails the length check. "123456" against
                        // "123457" passes the length check but fails the match check. Only input
                        // that passes both starts a request.
                        Button(
                            onClick = {
                                if (newPwd.length < 6) { toast("密码至少 6 位"); return@Button }
                                if (newPwd != newPwd2) { toast("两次输入的密码不一致"); return@Button }
                                scope.launch {
                                    savingPwd = true
                                    // Both entries are sent after they have already been checked
                                    // for equality.
                                    when (val r = vm.repo.changePassword(newPwd, newPwd2)) {
                                        is Outcome.Ok -> {
                                            // The fields are cleared before the session is marked
                                            // expired, so no typed password stays in state.
                                            newPwd = ""; newPwd2 = ""
                                            toast("密码已修改，请重新登录")
                                            // 改密后旧登录失效，引导重新登录
                                            vm.markSessionExpired()
                                        }
                                        is Outcome.Fail -> { toast(r.message); if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired() }
                                    }
                                    // Reset after both success and failure.
                                    savingPwd = false
                                }
                            },
                            enabled = !savingPwd,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (savingPwd) "提交中…" else "修改密码") }
                        Spacer(Modifier.height(10.dp))
                        // Tells the user that other logins of this account will also need to sign
                        // in again.
                        Text(
                            "改完密码后，这个账号在别的手机或网页上的登录都会失效，需要重新登录一次。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.W400,
                        )
                    }
                }

                // Bottom space so the last card is not flush against the end of the scroll area.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
