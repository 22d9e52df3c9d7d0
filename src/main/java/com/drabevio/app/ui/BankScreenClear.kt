/*
 * Sends a single suspend clear request for one id and branches on the two Outcome cases. It has to
 * be called from a coroutine.
 */
package com.drabevio.app.ui

import android.content.Context
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome

/**
 * 清空该村民的社保卡信息：成功时提示并回调 onDone；
 * 失败时提示错误信息，401 时标记会话过期。
 */
suspend fun clearBankInfo(
    vm: AppViewModel,
    id: Int,
    onDone: () -> Unit,
    context: Context,
) {
    when (val r = vm.repo.bankClear(id)) {
        is Outcome.Ok -> {
            提示(context, "已清空该村民的社保卡信息")
            // onDone runs only after a successful clear, after the message has been shown.
            onDone()
        }
        is Outcome.Fail -> {
            提示(context, r.message)
            // Failures with any other code only show the message and leave the session untouched.
            if (r.code == Api.CODE_UNAUTHORIZED) vm.markSessionExpired()
        }
    }
}
