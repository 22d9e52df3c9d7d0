/*
 * Sends both entered passwords to the repository and applies the result to dialog state. Success
 * closes the dialog, and failure records the message.
 */
package com.drabevio.app.ui

import androidx.compose.runtime.MutableState

import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome

internal suspend fun submitPasswordChange(
    vm: AppViewModel,
    pwd1: MutableState<String>,
    pwd2: MutableState<String>,
    showPwdDialog: MutableState<Boolean>,
    pwdError: MutableState<String?>,
    pwdBusy: MutableState<Boolean>,
) {
    when (val outcome = vm.repo.changePassword(meContentPwd1(pwd1), meContentPwd2(pwd2))) {
        is Outcome.Ok -> setMeContentShowPwdDialog(showPwdDialog, false)
        is Outcome.Fail -> setMeContentPwdError(pwdError, outcome.message)
    }
    // This runs after either branch, so the busy flag is cleared whatever the outcome. This
    // function never sets the flag to true.
    setMeContentPwdBusy(pwdBusy, false)
}
