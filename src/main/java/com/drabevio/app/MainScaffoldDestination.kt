/*
 * Hosts the main scaffold and turns its callbacks into navigation: modules and tools go to "list/"
 * and "tool/" routes, adding opens "edit/<module>/0" and changing server opens "setup". Update
 * launches 检查更新 on the given scope with manual = true and the shared update states.
 */
package com.drabevio.app

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drabevio.app.data.AppVersionInfo
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.ui.MainScaffold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AnimatedContentScope.MainScaffoldDestination(
    entry: NavBackStackEntry,
    model: AppViewModel,
    nav: NavHostController,
    scope: CoroutineScope,
    context: Context,
    ignoredVersion: MutableState<String>,
    progress: MutableState<Int>,
    upgradeError: MutableState<String>,
    upgrade: MutableState<AppVersionInfo?>
) {
    MainScaffold(
        model = model,
        onModule = { nav.navigate("list/$it") },
        onTool = { nav.navigate("tool/$it") },
        onAdd = { module -> nav.navigate("edit/$module/0") },
        onUpdate = { scope.launch { 检查更新(model, context, ignoredVersion, progress, upgradeError, upgrade, manual = true) } },
        onChangeServer = { nav.navigate("setup") },
        onLogout = {
            nav.navigate("login") {
                // Popping up to id 0 inclusive empties the whole back stack, so pressing back on
                // the login screen cannot return here.
                popUpTo(0) { inclusive = true }
            }
        }
    )
}
