package com.drabevio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drabevio.app.data.AppVersionInfo
import com.drabevio.app.ui.UpdateHelper

suspend fun downloadUpdate(
    context: Context,
    info: AppVersionInfo,
    downloading: MutableState<Boolean>,
    upgradeError: MutableState<String>,
    progress: MutableState<Int>,
    upgrade: MutableState<AppVersionInfo?>
) {
    downloading.value = true
    // Cleared first so an earlier attempt's message isn't shown during a new download.
    upgradeError.value = ""
    // A null result means the download finished and the installer was started; otherwise it is the
    // error message
    val error = UpdateHelper.下载并安装(context, info) { progress.value = it }
    // On failure upgrade is kept, so the offer stays available for a retry.
    if (error == null) upgrade.value = null else upgradeError.value = error
    downloading.value = false
}
