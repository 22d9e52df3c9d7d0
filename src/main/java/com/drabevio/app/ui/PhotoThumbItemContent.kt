/*
 * Renders one lazy-list row as a photo thumbnail chosen from items by index. Taps only write
 * shared state, either the viewer position or the photo awaiting deletion, for other code to act
 * on.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.PhotoItem

class PhotoThumbItemContent(
    private val items: List<PhotoItem>,
    private val vm: AppViewModel,
    private val photos: MutableState<List<PhotoItem>>,
    private val viewerIndex: MutableState<Int?>,
    private val pendingDelete: MutableState<PhotoItem?>,
) {
    // Thumbnail of the photo at the given index, with the default thumbnail height.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // The viewer index is looked up in photos, not items, at tap time. If the photo is absent,
        // indexOf gives -1.
        CwPhotoThumb(
            vm,
            p,
            onClick = { viewerIndex.value = photos.value.indexOf(p); },
            onDelete = { pendingDelete.value = p; },
        )
    }
}
