/*
 * Shows the bank screen for one navigation entry, passing its integer id argument; both back and
 * done pop the back stack.
 */
package com.drabevio.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.ui.BankScreen

@Composable
fun AnimatedContentScope.BankDestination(
    entry: NavBackStackEntry,
    model: AppViewModel,
    nav: NavHostController
) {
    // A missing argument bundle yields id 0.
    val bankId = entry.arguments?.getInt("id") ?: 0
    BankScreen(
        vm = model,
        id = bankId,
        onBack = { nav.popBackStack() },
        onDone = { nav.popBackStack() }
    )
}
