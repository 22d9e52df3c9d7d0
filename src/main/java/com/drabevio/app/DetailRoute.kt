/*
 * Reads a detail entry's module and id arguments and maps each of DetailScreen's four callbacks to
 * a navigation call.
 */
package com.drabevio.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.ui.DetailScreen
import com.drabevio.app.ui.householdRoute

@Composable
internal fun DetailRoute(vm: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) {
    // With no argument bundle, module becomes "" and id becomes 0 rather than failing.
    val module = entry.arguments?.getString("module") ?: ""
    val id = entry.arguments?.getInt("id") ?: 0
    // The first and last callbacks both pop the back stack, and the household number is passed
    // through householdRoute, which HouseholdRoute reads back with householdFromRoute.
    DetailScreen(
        vm,
        module,
        id,
        { nav.popBackStack() },
        { nav.navigate("edit/$module/$id") },
        { 户号: String -> nav.navigate("household/" + householdRoute(户号)) },
        { nav.popBackStack() },
    )
}
