package com.drabevio.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.ui.SetupScreen

// After setup the login page replaces the setup page on the back stack.
@Composable
internal fun SetupRoute(vm: AppViewModel, nav: NavHostController) {
    SetupScreen(vm) {
        nav.navigate("login") {
            // With inclusive set, setup is removed too, so Back from login does not reopen it.
            popUpTo("setup") {
                inclusive = true
            }
        }
    }
}
