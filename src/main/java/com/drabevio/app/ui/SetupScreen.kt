/*
 * Runs the server setup screen, where the user types the system address, checks it, saves it and
 * pings the server before moving on through onDone. The screen state lives in remembered values:
 * input, busy, error and info. The check function resets error and info, sets busy, and runs the
 * save and ping in a coroutine. A successful ping fills the server details card, and onDone then
 * runs after a short pause unless a forced upgrade blocks it. Two private helpers turn version
 * strings into integers so the server's minimum version can be compared with AppInfo.VERSION_CODE.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AppInfo
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.ServerInfo
import com.drabevio.app.data.ServerUrl
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 服务器地址设置屏：填写系统地址，连接测试通过后调用 onDone。
 */
@Composable
fun SetupScreen(vm: AppViewModel, onDone: () -> Unit) {
    // The field starts from the saved address, and remember keeps these values across
    // recompositions while the screen stays in composition.
    var input by remember { mutableStateOf(vm.baseUrl) }
    var busy by remember { mutableStateOf(false) }
    // An empty string means no error; both the field's isError flag and the red error row test
    // isNotEmpty on it.
    var error by remember { mutableStateOf("") }
    // A null value hides the server details card, and a ServerInfo from a successful ping shows
    // it.
    var info by remember { mutableStateOf<ServerInfo?>(null) }
    // Coroutines launched in this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    fun 测试并继续() {
        // Clears the last attempt's message and card so a stale result is not shown next to the
        // new one.
        error = ""; info = null
        // Invalid input returns before busy is set, so the field and button stay enabled for
        // correction.
        if (!ServerUrl.isValid(input)) {
            error = "地址看起来不对，请填写完整域名，例如 cunwu.example.com"
            return
        }
        busy = true
        scope.launch {
            // The address is saved before the ping, which takes no address argument, so it stays
            // saved even if the ping fails.
            vm.saveBaseUrl(input)
            when (val res = vm.repo.ping()) {
                is Outcome.Ok -> {
                    info = res.value
                    // If an upgrade is required, the card and the upgrade message both show, and
                    // onDone is not called, so the user stays on this screen.
                    if (需要升级(res.value)) {
                        error = "服务端要求升级 App 到 ${res.value.minAppVersion} 或更高版本"
                    } else {
                        // The 700 ms pause leaves the connected card on screen briefly before
                        // navigation.
                        delay(700)
                        onDone()
                    }
                }
                is Outcome.Fail -> error = res.message
            }
            // Runs after both outcomes, including after onDone returns, so the button and field
            // are enabled again.
            busy = false
        }
    }

    // 规范化后若仍是 http:// 明文地址，给一条显眼提示。
    val normalized = ServerUrl.normalize(input)
    val isHttpPlain = normalized.startsWith("http://")

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            modifier = Modifier.fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.size(72.dp)
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text("村务", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(16.dp))
            Text("村务管理系统", color = MaterialTheme.colorScheme.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // Shows the saved address only if it starts with "http"; otherwise it shows the
            // first-use prompt. It reflects the saved value, not the text being typed.
            Text(
                vm.baseUrl.takeIf { it.startsWith("http") } ?: "首次使用，请先填写系统地址",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
            )

            Spacer(Modifier.height(28.dp))

            // Typing clears the error at once, and the field is disabled while a check is running.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it; error = "" },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                readOnly = false,
                label = { Text("系统地址") },
                placeholder = { Text("例如 cunwu.example.com") },
                singleLine = true,
                isError = error.isNotEmpty(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
            )
            Spacer(Modifier.height(6.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text(
                    "只填域名即可，App 会自动补上 https://",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
            }

            // The plain-text warning uses the error container colours so it stands apart from the
            // ordinary hint above it.
            if (isHttpPlain) {
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(8.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Filled.WarningAmber, null, Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onErrorContainer)
                    Spacer(Modifier.padding(start = 6.dp))
                    Text(
                        "这个地址不是 https，账号密码会以明文在网上传输，只建议在院内局域网调试时使用。",
                        color = MaterialTheme.colorScheme.onErrorContainer, fontSize = 12.sp,
                    )
                }
            }

            // One row shows both format errors and ping or upgrade messages, because all of them
            // are written to error.
            if (error.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CloudOff, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.padding(start = 6.dp))
                    Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
            }

            // A blank site name falls back to the default system title in the connected line.
            info?.let { s ->
                Spacer(Modifier.height(14.dp))
                CwCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.CloudDone, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.secondary)
                        Spacer(Modifier.padding(start = 8.dp))
                        Text("已连接：${s.siteName.ifBlank { "村务管理系统" }}", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                    Spacer(Modifier.height(8.dp))
                    CwRow("系统版本", s.serverVersion)
                    CwRow("数据结构", "第 ${s.schemaVersion} 版")
                    CwRow("服务器时间", s.serverTime)
                }
            }

            Spacer(Modifier.height(24.dp))

            // The button is disabled while busy or when the input is blank, so a second check
            // cannot start during a ping.
            Button(
                onClick = ::测试并继续,
                enabled = !busy && input.isNotBlank(),
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) {
                // While busy, the label is replaced by a small spinner and a connecting message
                // inside the same button.
                if (busy) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.padding(start = 8.dp))
                    Text("正在连接…", fontSize = 16.sp)
                } else {
                    Text("连接并继续", fontSize = 16.sp)
                }
            }

            // 已配置过地址时允许跳过连接测试
            if (vm.baseUrl.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "跳过测试，直接登录",
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) {
                        // The save is launched in scope, and onDone is called right away without
                        // waiting for it or for any connection test.
                        scope.launch { vm.saveBaseUrl(input) }
                        onDone()
                    }.padding(vertical = 10.dp),
                    color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(20.dp))
            // A centred footer row with a lock icon.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.padding(start = 5.dp))
                Text("登录信息仅保存在本机与村委会服务器", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}

/** 服务端要求强制升级且当前 App 版本低于其下限时返回 true。 */
private fun 需要升级(info: ServerInfo): Boolean {
    // A server that does not force upgrades never blocks the app, whatever minimum version it
    // reports.
    if (!info.forceUpgrade) return false
    val minCode = 序号化(info.minAppVersion)
    // If the minimum version cannot be parsed, it encodes to 0 and is treated as no requirement.
    if (minCode <= 0) return false
    // Example: a minimum of "1.2.3" encodes to 10203, so an app VERSION_CODE of 10105 returns true
    // and 10203 returns false.
    return AppInfo.VERSION_CODE < minCode
}

/** 把 "1.2.3" / "1.2" / "3" 这种版本号换成可比较的整数。 */
private fun 序号化(name: String): Int {
    // find takes the first match anywhere in the string, so "v2.5-beta" gives 2 and 5, and a
    // string with no digits returns 0.
    val nums = Regex("""(\d+)(?:\.(\d+))?(?:\.(\d+))?""").find(name.trim()) ?: return 0
    // A minor or patch group that did not match yields an empty string, so toIntOrNull gives null
    // and that part becomes 0.
    val a = nums.groupValues[1].toIntOrNull() ?: 0
    val b = nums.groupValues[2].toIntOrNull() ?: 0
    val c = nums.groupValues[3].toIntOrNull() ?: 0
    // Each part takes two decimal places below the one before it: "1.2" becomes 10200, "3" becomes
    // 30000 and "1.2.3" becomes 10203.
    return a * 10000 + b * 100 + c
}
