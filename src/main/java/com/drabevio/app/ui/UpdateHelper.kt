/*
 * Checks a server version record and shows an upgrade dialog, then downloads and hands an APK to
 * the system installer. 取更新 filters the repository's answer down to a single eligible
 * AppVersionInfo or null. 下载并安装 streams the file into the cache on the IO dispatcher, posts
 * percentages to the main thread, and then calls 调起安装器 on Main. Every failure comes back as a
 * user-facing string rather than an exception. 升级对话框 only renders state: the caller owns the
 * downloading flag, progress and error text, and feeds them back in from 下载并安装's callbacks and
 * result.
 */
package com.drabevio.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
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
import androidx.core.content.FileProvider
import com.drabevio.app.data.AppInfo
import com.drabevio.app.data.AppVersionInfo
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.Repo
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用内版本升级。
 *
 * 设计要点：
 *  - 下载后先做存在性 + 大小校验，失败原因以文本返回给调用方。
 *  - 安装入口用 FileProvider（authority = 包名.fileprovider）。
 *  - 在 Android 8.0+ 上需先放行「安装未知应用」权限。
 *  - 所有跳转用 runCatching 包一层。
 */
object UpdateHelper {

    /** 拉服务端版本信息。仅在 enabled=true 且 versionCode 更高时返回非 null。 */
    suspend fun 取更新(repo: Repo, 忽略的版本: String = ""): AppVersionInfo? {
        // Any non-Ok outcome, such as a network failure, returns null, so the caller cannot tell
        // an error apart from having no update.
        val r = repo.appVersion()
        if (r !is Outcome.Ok) return null

        // 强制条件（缺一不可）
        if (!r.value.enabled) return null                    // 服务端没打开升级开关
        if (r.value.downloadUrl.isBlank()) return null       // 服务端没填安装包地址
        // With VERSION_CODE 12, a server code of 12 returns null and 13 passes; versionName plays
        // no part here.
        if (r.value.versionCode <= AppInfo.VERSION_CODE) return null       // 已经是最新
        // The skip match uses versionName, not versionCode, and a blank 忽略的版本 disables the check.
        if (忽略的版本.isNotBlank() && r.value.versionName == 忽略的版本) return null  // 被用户跳过的版本不再提示

        return r.value
    }

    /**
     * 下载 APK 并调起系统安装。
     *  - 成功 → 触发安装 Intent。
     *  - 失败 → 返回失败原因文本，由调用方提示。
     *
     * 返回的字符串：null = 成功；其他 = 失败原因（直接给用户看的中文）。
     */
    suspend fun 下载并安装(
        context: Context, info: AppVersionInfo, on进度: (Int) -> Unit
    ): String? = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "download").apply { mkdirs() }
        // The name depends only on versionName, so downloading the same version again overwrites
        // the earlier file, because outputStream truncates it.
        val file = File(dir, "村务管理系统_${info.versionName}.apk")
        // This block runs on IO, so progress callbacks are posted through a main-looper Handler so
        // that on进度 can touch UI state.
        val main = Handler(Looper.getMainLooper())

        try {
            // The blocking execute is acceptable on the IO dispatcher. The shared client bounds
            // the connect time at 20 s and each read at 180 s.
            val resp = client.newCall(Request.Builder().url(info.downloadUrl).build()).execute()
            // use closes the response on every path, including the early returns inside it.
            resp.use { r ->
                if (!r.isSuccessful) return@withContext "下载失败（HTTP ${r.code}），请稍后重试"
                val body = r.body ?: return@withContext "下载内容为空，请检查安装包地址"
                val total = body.contentLength()
                var done = 0L
                var lastPct = -1
                file.outputStream().use { out ->
                    val inp = body.byteStream()
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        // read returns -1 at end of stream; a zero result also ends the loop.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        done += n
                        // contentLength is -1 when the server gives no length, and then no
                        // percentage is ever posted.
                        if (total > 0) {
                            // The multiplication stays in Long, so large files cannot overflow.
                            // For example, 65,536 of 1,000,000 bytes gives 6. Only changes are
                            // posted, so there are at most 101 posts.
                            val pct = (done * 100 / total).toInt()
                            if (pct != lastPct) { lastPct = pct; main.post { on进度(pct) } }
                        }
                    }
                    out.flush()
                }
            }
        } catch (e: Exception) {
            // Catches the I/O and timeout failures thrown above; a null message falls back to a
            // generic phrase.
            return@withContext "下载失败：${e.message ?: "网络异常"}，请稍后重试"
        }

        // 校验文件合法性：必须存在且大小 > 0
        if (!file.exists() || file.length() <= 0) {
            return@withContext "下载下来的安装包是空的，请检查安装包地址是否填对"
        }

        // The installer's result, null or a message, becomes this function's return value.
        withContext(Dispatchers.Main) { 调起安装器(context, file) }
    }

    /**
     * 主动调起安装 Intent。任何环节出错都返回中文原因，不抛异常。
     * 返回 null = 成功；非 null = 失败提示。
     */
    private fun 调起安装器(context: Context, 文件: File): String? {
        // Android 8.0+：未授权「未知应用安装权限」时，先跳设置让用户开
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            // The outcome of opening settings is ignored. The user is always told to grant the
            // permission and tap upgrade again, and no install is attempted on this pass.
            kotlin.runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return "请先允许本应用「安装未知应用」，然后回到这里再点一次升级"
        }
        // FileProvider 拿 content:// Uri
        val uri = kotlin.runCatching {
            // The authority must match the manifest provider. A file outside its configured paths
            // makes the call throw, and that case maps to the message below.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", 文件)
        }.getOrNull() ?: return "安装包地址准备失败，请重试"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Without this grant, the installer cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // getOrElse yields the Throwable on failure and null on success, so err is null only if
        // startActivity returned normally.
        val err = kotlin.runCatching { context.startActivity(intent); null }.getOrElse { it }
        return err?.let { "无法调起安装界面：${it.message ?: "系统未响应"}" }
    }

    /**
     * Built once with the object and reused for every download.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()
}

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
    // Tapping outside the dialog or pressing back only counts as "later" for optional updates
    // while no download is running.
    AlertDialog(
        onDismissRequest = { if (!info.force && !下载中) on稍后() },
        title = { Text("发现新版本 v${info.versionName}", fontSize = 18.sp) },
        text = {
            Column {
                // A blank siteName falls back to a fixed product label.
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
                    // coerceIn keeps out-of-range input inside the 0–1 fraction the indicator
                    // expects.
                    LinearProgressIndicator(
                        progress = { 进度.coerceIn(0, 100) / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                    )
                    Spacer(Modifier.height(6.dp))
                    // A 进度 of 0, including the unknown-length case where no percentage arrives,
                    // shows the label without a number.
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
                // The confirm button is disabled during a download, so repeated taps cannot start
                // a second one.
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
