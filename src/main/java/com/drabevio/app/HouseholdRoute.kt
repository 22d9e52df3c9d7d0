/*
 * Decodes the household number from the route and binds HouseholdScreen's back and villager-open
 * callbacks to navigation.
 */
package com.drabevio.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.ui.HouseholdScreen
import com.drabevio.app.ui.householdFromRoute

@Composable
internal fun HouseholdRoute(vm: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) {
    // A missing "no" argument reaches householdFromRoute as an empty string.
    val householdNo = householdFromRoute(entry.arguments?.getString("no") ?: "")
    // Opening a villager pushes detail/villager/<id> on top, so going back returns to this
    // household page.
    HouseholdScreen(
        vm,
        householdNo,
        { nav.popBackStack() },
        { villagerId: Int -> nav.navigate("detail/villager/$villagerId") },
    )
}
