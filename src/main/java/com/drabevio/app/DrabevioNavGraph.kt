/*
 * Holds the view model, controller, scope, context and four MutableState values, and acts as a
 * function object that the root NavHost can take as its builder lambda. Invoking it forwards every
 * held value plus the builder to buildNavGraph.
 */
package com.drabevio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.drabevio.app.data.AppVersionInfo
import com.drabevio.app.data.AppViewModel
import kotlinx.coroutines.CoroutineScope

// Builder passed to the root NavHost; it registers every route of the app.
class DrabevioNavGraph(
    val vm: AppViewModel,
    val nav: NavHostController,
    val scope: CoroutineScope,
    val context: Context,
    val ignoredVersion: MutableState<String>,
    val progress: MutableState<Int>,
    val upgradeError: MutableState<String>,
    val upgrade: MutableState<AppVersionInfo?>,
) : (NavGraphBuilder) -> Unit {

    /**
     * Each invocation hands buildNavGraph the same MutableState instances, so routes registered
     * there read and write shared state.
     */
    override fun invoke(builder: NavGraphBuilder) =
        buildNavGraph(vm, nav, scope, context, ignoredVersion, progress, upgradeError, upgrade, builder)
}
