/*
 * Logs an admin in against the current server. Fields prefilled from the remembered account feed a
 * local login function, which calls the repository. On success it saves the account, hands the
 * result to the view model and then tells the caller. A busy flag set for the call's duration
 * disables both fields, the checkbox, the button and the server link, and any edit clears the
 * error line.
 */
package com.drabevio.app.ui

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
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import kotlinx.coroutines.launch

/**
 * 登录屏：账号 + 密码，可记住密码；登录成功后调用 onLoggedIn，onChangeServer 回到服务器设置。
 */
@Composable
fun LoginScreen(vm: AppViewModel, onLoggedIn: () -> Unit, onChangeServer: () -> Unit) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var 记住密码 by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // 记住的账号总会带出；密码只在上次勾了"记住密码"时才有。
    LaunchedEffect(Unit) {
        // Runs once on entry. A remembered password also ticks the checkbox, so logging in again
        // keeps it remembered.
        val (u, p) = vm.rememberedAccount()
        username = u
        password = p
        记住密码 = p.isNotEmpty()
    }

    fun 登录() {
        error = ""
        // A whitespace-only username is rejected, but the password only needs to be non-empty, so
        // spaces in it count.
        if (username.isBlank() || password.isEmpty()) {
            error = "请输入账号和密码"
            return
        }
        busy = true
        scope.launch {
            // The username is sent and saved trimmed, while the password goes exactly as typed.
            when (val r = vm.repo.login(username.trim(), password)) {
                is Outcome.Ok -> {
                    // The account is saved together with the checkbox state before the view model
                    // and the caller hear of the login.
                    vm.saveRemembered(username.trim(), password, 记住密码)
                    vm.onLoggedIn(r.value)
                    onLoggedIn()
                }
                is Outcome.Fail -> error = r.message
            }
            // Busy is reset after either outcome, so a failure re-enables the form.
            busy = false
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Safe-drawing padding keeps the form clear of system bars and cutouts, and the scroll
        // keeps it reachable when the keyboard takes space.
        Column(
            modifier = Modifier.fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("村务管理系统", color = MaterialTheme.colorScheme.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // The current server address is shown under the title, so the user sees where the
            // login goes.
            Text(vm.baseUrl, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)

            Spacer(Modifier.height(28.dp))

            OutlinedTextField(
                value = username,
                onValueChange = { username = it; error = "" },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("账号") },
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
            // The password is masked and asks for a password keyboard.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it; error = "" },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("密码") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = 记住密码, onCheckedChange = { 记住密码 = it }, enabled = !busy)
                Text("记住密码", fontSize = 14.sp)
            }

            // The error line appears only while a message is set, and editing either field clears
            // it.
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }

            Spacer(Modifier.height(16.dp))
            Button(
                onClick = ::登录,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(10.dp),
            ) {
                // The button label switches while a login is in flight.
                Text(if (busy) "正在登录…" else "登录", fontSize = 16.sp)
            }

            Spacer(Modifier.height(12.dp))
            // The server link is also disabled while busy.
            Text(
                "更换服务器",
                modifier = Modifier.fillMaxWidth().clickable(enabled = !busy, onClick = onChangeServer)
                    .padding(vertical = 10.dp),
                color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
        }
    }
}
