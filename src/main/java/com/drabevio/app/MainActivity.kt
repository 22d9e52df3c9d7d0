/*
 * Hosts the app's Compose UI: the activity applies the theme and shows a root composable that
 * waits for the view model to be ready, then picks a start screen, runs the navigation graph and
 * overlays an update dialog. The update state lives in remembered MutableState objects owned by
 * the root. These are passed to the update check, the graph builder and the download call, so each
 * writes the same values the dialog reads. 检查更新 fills the upgrade state, and a non-null value
 * shows the dialog. The dialog's buttons either start a download or record the version as ignored
 * and clear it. An expired session sends the user back to login with the back stack cleared.
 */
package com.drabevio.app

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.drabevio.app.data.AppVersionInfo
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.ui.DrabevioTheme
import com.drabevio.app.ui.UpdateHelper
import com.drabevio.app.ui.升级对话框
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { DrabevioTheme { DrabevioRoot() } }
    }
}

@Composable
private fun DrabevioRoot() {
    // The view model is scoped to the current ViewModelStoreOwner, so it outlives recompositions;
    // checkNotNull fails at once with a message if no owner is provided.
    val model: AppViewModel = viewModel(
        checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        },
    )
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These are held with remember, so they last only as long as this composition; a version
    // dismissed with 稍后 is forgotten when the activity is recreated.
    val upgrade = remember { mutableStateOf<AppVersionInfo?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf(0) }
    val upgradeError = remember { mutableStateOf("") }
    val ignoredVersion = remember { mutableStateOf("") }

    suspend fun checkUpdate(showTip: Boolean) =
        检查更新(model, context, ignoredVersion, progress, upgradeError, upgrade, showTip)

    // Keyed on model.ready, the effect restarts when readiness changes: it does nothing while
    // ready is false and runs one silent check once ready becomes true. It sits above the early
    // return so it stays in composition while loading.
    LaunchedEffect(model.ready) {
        if (model.ready) checkUpdate(false)
    }

    // Until ready, only a centered spinner is composed, and nothing below runs, so the start route
    // is chosen from the ready state.
    if (!model.ready) {
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        return
    }

    LaunchedEffect(model.sessionExpired) {
        if (!model.sessionExpired) return@LaunchedEffect
        // Skipping when already on login avoids pushing login on top of itself.
        if (nav.currentDestination?.route == "login") return@LaunchedEffect
        Toast.makeText(context, "登录状态已失效，请重新登录", Toast.LENGTH_SHORT).show()
        // popUpTo(0) with inclusive removes every entry on the back stack, so Back cannot return
        // to a screen from the expired session.
        nav.navigate("login") { popUpTo(0) { inclusive = true } }
    }

    // With no server address the user goes to setup before login. Login is only chosen once an
    // address exists. It is chosen once: a start that followed later changes (an address saved
    // in setup, a login) would rebuild the graph and reset navigation.
    val start = remember {
        when {
            model.baseUrl.isEmpty() -> "setup"
            !model.loggedIn -> "login"
            else -> "main"
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The builder is remembered, so NavHost gets the same graph across recompositions; it
        // captures the same state objects the dialog below reads.
        NavHost(
            nav,
            startDestination = start,
            builder = remember { DrabevioNavGraph(model, nav, scope, context, ignoredVersion, progress, upgradeError, upgrade) },
        )
    }

    // The dialog shows whenever upgrade holds a result. 稍后 stores its versionName in
    // ignoredVersion, which later checks pass to 取更新, then nulls upgrade to hide the dialog. 升级
    // runs downloadUpdate in the root scope, which is not tied to the dialog's presence.
    upgrade.value?.let { info ->
        升级对话框(
            info = info,
            下载中 = downloading.value,
            进度 = progress.value,
            错误 = upgradeError.value,
            on升级 = { scope.launch { downloadUpdate(context, info, downloading, upgradeError, progress, upgrade) } },
            on稍后 = {
                ignoredVersion.value = info.versionName
                upgrade.value = null
            },
        )
    }
}

// manual is true only for the check from main (Me tab). The automatic check on ready stays
// silent when no server address is set or 取更新 returns null.
suspend fun 检查更新(
    model: AppViewModel,
    context: Context,
    ignoredVersion: MutableState<String>,
    progress: MutableState<Int>,
    upgradeError: MutableState<String>,
    upgrade: MutableState<AppVersionInfo?>,
    manual: Boolean,
) {
    // With no server address there is nothing to query, so the check returns before touching repo;
    // only a manual check tells the user why.
    if (model.baseUrl.isEmpty()) {
        if (manual) Toast.makeText(context, "请先设置服务器地址", Toast.LENGTH_SHORT).show()
        return
    }
    // The ignored version is handed to 取更新 on every check; a null result means there is nothing to
    // offer.
    val result = UpdateHelper.取更新(model.repo, ignoredVersion.value)
    if (result == null) {
        if (manual) Toast.makeText(context, "已是最新版本 v1.6.6", Toast.LENGTH_SHORT).show()
        return
    }
    // Progress and error are reset before the result is published, so the dialog does not open
    // with values left from an earlier download attempt.
    progress.value = 0
    upgradeError.value = ""
    upgrade.value = result
}

// The app's one navigation graph; DrabevioNavGraph is the builder form the root NavHost is given.
fun buildNavGraph(
    model: AppViewModel,
    nav: NavHostController,
    scope: CoroutineScope,
    context: Context,
    ignoredVersion: MutableState<String>,
    progress: MutableState<Int>,
    upgradeError: MutableState<String>,
    upgrade: MutableState<AppVersionInfo?>,
    builder: NavGraphBuilder,
) {
    // Each composable call registers one route; placeholders in braces are parsed with the type
    // given by their navArgument.
    with(builder) {
        composable("setup") { SetupRoute(model, nav) }
        composable("login") { LoginRoute(model, nav) }
        // Among these routes, only main receives the coroutine scope and the update state.
        composable("main") {
            MainScaffoldDestination(
                it,
                model,
                nav,
                scope,
                context,
                ignoredVersion,
                progress,
                upgradeError,
                upgrade,
            )
        }
        composable(
            "list/{module}",
            arguments = listOf(navArgument("module") { type = NavType.StringType }),
        ) { RosterListDestination(it, model, nav) }
        // Because id is IntType, navigating to "bank/12" gives the destination the Int 12 in its
        // arguments.
        composable(
            "bank/{id}",
            arguments = listOf(navArgument("id") { type = NavType.IntType }),
        ) { BankDestination(it, model, nav) }
        // Detail and edit take the same two arguments, a module string followed by an Int id, as
        // in "detail/{module}/7".
        composable(
            "detail/{module}/{id}",
            arguments = listOf(
                navArgument("module") { type = NavType.StringType },
                navArgument("id") { type = NavType.IntType },
            ),
        ) { DetailRoute(model, nav, it) }
        composable(
            "edit/{module}/{id}",
            arguments = listOf(
                navArgument("module") { type = NavType.StringType },
                navArgument("id") { type = NavType.IntType },
            ),
        ) { EditRoute(model, nav, it) }
        composable(
            "household/{no}",
            arguments = listOf(navArgument("no") { type = NavType.StringType }),
        ) { HouseholdRoute(model, nav, it) }
        composable(
            "tool/{key}",
            arguments = listOf(navArgument("key") { type = NavType.StringType }),
        ) { KeyedRoute(nav, model, it) }
    }
}
