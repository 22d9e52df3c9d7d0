package com.drabevio.app

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.drabevio.app.data.AppVersionInfo
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.ui.UpdateHelper
import com.drabevio.app.ui.升级对话框
import kotlinx.coroutines.launch

@Composable
private fun DrabevioRoot() {
    val model: AppViewModel = viewModel(
        checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        },
    )
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A non-null value shows the upgrade dialog, and setting it back to null closes it.
    var upgrade by remember { mutableStateOf<AppVersionInfo?>(null) }
    var forceUpdate by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf(0) }
    var upgradeError by remember { mutableStateOf("") }
    var ignoredVersion by remember { mutableStateOf("") }

    // showTip is true only for the manual check from main. The automatic check on ready stays
    // silent when no server address is set or 取更新 returns null.
    suspend fun checkUpdate(showTip: Boolean) {
        if (model.baseUrl.isEmpty()) {
            if (showTip) Toast.makeText(context, "请先设置服务器地址", Toast.LENGTH_SHORT).show()
            return
        }
        // ignoredVersion holds the version skipped in the dialog. It lives in remember, not saved
        // state, so it resets when this composition is rebuilt.
        val result = UpdateHelper.取更新(model.repo, ignoredVersion)
        if (result == null) {
            if (showTip) Toast.makeText(context, "已是最新版本 v1.6.6", Toast.LENGTH_SHORT).show()
            return
        }
        // Clear progress and error from any earlier attempt before the dialog reappears.
        progress = 0
        upgradeError = ""
        upgrade = result
    }

    LaunchedEffect(model.ready) {
        if (model.ready) checkUpdate(false)
    }

    // Everything below waits for model.ready, so the start destination is chosen from loaded
    // settings. The update-check effect sits above this return so it is already registered while
    // loading and runs once ready turns true.
    if (!model.ready) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        return
    }

    LaunchedEffect(model.sessionExpired) {
        if (!model.sessionExpired) return@LaunchedEffect
        // Already on login, so skip the toast and a second navigation to the same screen.
        if (nav.currentDestination?.route == "login") return@LaunchedEffect
        Toast.makeText(context, "登录状态已失效，请重新登录", Toast.LENGTH_SHORT).show()
        // popUpTo(0) inclusive clears the whole back stack, so Back cannot return to screens that
        // needed the expired session.
        nav.navigate("login") { popUpTo(0) { inclusive = true } }
    }

    // With no server address the user goes to setup before login. Login is only chosen once an
    // address exists.
    val start = when {
        model.baseUrl.isEmpty() -> "setup"
        !model.loggedIn -> "login"
        else -> "main"
    }

    Box(Modifier.fillMaxSize()) {
        NavHost(nav, startDestination = start) {
            composable("setup") { setupScreen(model, nav) }
            composable("login") { loginScreen(model, nav) }
            composable("main") {
                mainScreen(
                    model,
                    nav,
                    scope,
                    context,
                    checkUpdate = { checkUpdate(true) },
                )
            }
            composable(
                "list/{module}",
                arguments = listOf(navArgument("module") { type = NavType.StringType }),
            ) { listScreen(model, nav) }
            composable(
                "bank/{id}",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) { bankScreen(model, nav) }
            composable(
                "detail/{module}/{id}",
                arguments = listOf(
                    navArgument("module") { type = NavType.StringType },
                    navArgument("id") { type = NavType.IntType },
                ),
            ) { detailScreen(model, nav) }
            composable(
                "edit/{module}/{id}",
                arguments = listOf(
                    navArgument("module") { type = NavType.StringType },
                    navArgument("id") { type = NavType.IntType },
                ),
            ) { editScreen(model, nav) }
            composable(
                "household/{no}",
                arguments = listOf(navArgument("no") { type = NavType.StringType }),
            ) { householdScreen(model, nav) }
            composable(
                "tool/{key}",
                arguments = listOf(navArgument("key") { type = NavType.StringType }),
            ) { toolScreen(nav, model) }
        }
    }

    upgrade?.let { info ->
        升级对话框(
            info = info,
            forceUpdate = forceUpdate,
            progress = progress,
            message = upgradeError,
            onUpdate = { scope.launch { startUpdate(context, info, { forceUpdate = it }, { upgradeError = it }, { progress = it }, { upgrade = null }) } },
            onSkip = {
                ignoredVersion = info.versionName
                upgrade = null
            },
        )
    }
}
