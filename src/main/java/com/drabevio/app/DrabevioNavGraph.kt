package com.drabevio.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.drabevio.app.data.AppViewModel
import kotlinx.coroutines.CoroutineScope

// Builder passed to the root NavHost; it registers every route of the app.
class DrabevioNavGraph(
    val vm: AppViewModel,
    val nav: NavHostController,
    val scope: CoroutineScope,
    val context: Context,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
) : (NavGraphBuilder) -> Unit {

    /**
     * Implementing the function type lets this object stand in for a NavGraphBuilder lambda; each
     * call forwards the same captured values to buildNavGraph.
     */
    override fun invoke(builder: NavGraphBuilder) =
        buildNavGraph(vm, nav, scope, context, firstState, secondState, thirdState, fourthState, builder)
}
