package com.drabevio.app

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.ui.EditScreen

// When the edit returns a saved id, its detail page is opened in place of the editor.
@Composable
internal fun EditRoute(vm: AppViewModel, nav: NavHostController, entry: NavBackStackEntry) {
    val module = entry.arguments?.getString("module") ?: ""
    val id = entry.arguments?.getInt("id") ?: 0
    EditScreen(vm, module, id) { savedId: Int ->
        nav.popBackStack()
        // Popping first puts the detail page in the editor's place; a savedId of 0 or below just
        // returns to the previous page.
        if (savedId > 0) {
            nav.navigate("detail/$module/$savedId")
        }
    }
}
