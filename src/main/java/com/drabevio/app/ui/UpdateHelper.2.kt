package com.drabevio.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AppVersionInfo

/** 检测到新版本时的升级弹窗（强制更新不可取消） */
@Composable
fun 升级对话框(
    info: AppVersionInfo,
    下载中: Boolean,
    进度: Int,
    错误: String,
    on升级: () -> Unit,
    on稍后: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { if (!info.force && !下载中) on稍后() },
        title = { Text("发现新版本 v${info.versionName}", fontSize = 18.sp) },
        text = {
            Column {
                Text(
                    if (info.siteName.isBlank()) "村务管理系统 安卓客户端" else "${info.siteName} · 安卓客户端",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (info.note.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(info.note, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
                }
                if (info.force) {
                    Spacer(Modifier.height(10.dp))
                    Text("本次为强制升级，升级完成后才能继续使用。", fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                }
                if (下载中) {
                    Spacer(Modifier.height(14.dp))
                    LinearProgressIndicator(
                        progress = { 进度.coerceIn(0, 100) / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        if (进度 > 0) "正在下载 $进度%" else "正在下载…",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (错误.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(错误, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = on升级, enabled = !下载中) {
                Text(if (下载中) "下载中…" else "立即升级")
            }
        },
        dismissButton = {
            if (!info.force) {
                // Only reached for optional updates, and also disabled during a download.
                TextButton(onClick = on稍后, enabled = !下载中) { Text("稍后再说") }
            }
        }
    )
}
