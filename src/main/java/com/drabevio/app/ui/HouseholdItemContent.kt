/*
 * Shows one household person as a lazy-list item: the index picks a person from the fixed list,
 * and HouseholdPersonContent draws it inside a CwCard with the shared view model and photo viewer
 * state.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.PhotoAlbumPerson
import com.drabevio.app.data.PhotoItem

internal class HouseholdItemContent(
    private val items: List<PhotoAlbumPerson>,
    private val vm: AppViewModel,
    private val viewerState: MutableState<Pair<List<PhotoItem>, Int>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val person = items[index]
        CwCard {
            HouseholdPersonContent(person, vm, viewerState)
        }
    }
}
