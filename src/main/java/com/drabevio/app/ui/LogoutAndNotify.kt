/*
 * Logs out through the view model, then runs the callback once logout returns.
 */
package com.drabevio.app.ui

import com.drabevio.app.data.AppViewModel

internal suspend fun logoutAndNotify(vm: AppViewModel, onLoggedOut: () -> Unit) {
    vm.logout()
    onLoggedOut()
}
