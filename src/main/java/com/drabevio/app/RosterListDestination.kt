/*
 * Shows the roster list for the "module" route argument and routes its selections: details in the
 * "bank" module open "bank/<id>", other modules open "detail/<module>/<id>", and households open a
 * "household/" route built by householdRoute.
 */
package com.drabevio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.ui.RosterListScreen
import com.drabevio.app.ui.householdRoute

@Composable
fun AnimatedContentScope.RosterListDestination(
    entry: NavBackStackEntry,
    model: AppViewModel,
    nav: NavHostController
) {
    // A missing argument becomes an empty module string.
    val module = entry.arguments?.getString("module").orEmpty()
    RosterListScreen(
        model = model,
        module = module,
        onBack = { nav.popBackStack() },
        onDetail = { id ->
            if (module == "bank") nav.navigate("bank/$id")
            else nav.navigate("detail/$module/$id")
        },
        onHousehold = { 户号 -> nav.navigate("household/${householdRoute(户号)}") },
        onAdd = { nav.navigate("edit/$module/0") }
    )
}
