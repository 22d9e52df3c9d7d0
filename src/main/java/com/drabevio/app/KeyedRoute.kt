/*
 * Dispatches one keyed route to one of six screens by its "key" argument, and every screen shares
 * a single back action. Any other key, including an absent one, shows CwFail with that same back
 * action.
 */
package com.drabevio.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.ui.AdminsScreen
import com.drabevio.app.ui.CwFail
import com.drabevio.app.ui.LogsScreen
import com.drabevio.app.ui.ProfileScreen
import com.drabevio.app.ui.ReportsScreen
import com.drabevio.app.ui.SettingsScreen
import com.drabevio.app.ui.SitesScreen

// Opens the screen named by the "key" argument; unknown keys show a failure page.
@Composable
internal fun KeyedRoute(nav: NavHostController, vm: AppViewModel, entry: NavBackStackEntry) {
    // An absent key becomes "", which matches no branch and falls to CwFail.
    val key = entry.arguments?.getString("key") ?: ""
    // All branches use this one lambda, so every screen here leaves by popping this entry.
    val back: () -> Unit = { nav.popBackStack() }
    // Matching is exact string equality. Only the "settings" branch passes extra arguments:
    // "system" and a fixed escaped string, ahead of back.
    when (key) {
        "reports" -> ReportsScreen(vm, back)
        "logs" -> LogsScreen(vm, back)
        "profile" -> ProfileScreen(vm, back)
        "admins" -> AdminsScreen(vm, back)
        "sites" -> SitesScreen(vm, back)
        "settings" -> SettingsScreen(vm, "system", "\u7cfb\u7edf\u8bbe\u7f6e", back)
        else -> CwFail(
            "\u8fd9\u4e2a\u529f\u80fd\u4e0d\u5728\u5f53\u524d\u7248\u672c\u91cc\uff0c\u8bf7\u5347\u7ea7 App \u540e\u518d\u8bd5\u3002",
            "\u8fd4\u56de",
            back,
        )
    }
}
