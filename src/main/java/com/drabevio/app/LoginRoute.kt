package com.drabevio.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.ui.LoginScreen

// A successful login clears the whole back stack before showing the main page.
@Composable
internal fun LoginRoute(vm: AppViewModel, nav: NavHostController) {
    LoginScreen(
        vm,
        {
            nav.navigate("main") {
                // Back from main therefore never returns to login or setup.
                popUpTo(0) {
                    inclusive = true
                }
            }
        },
        { nav.navigate("setup") },
    )
}
