/*
 * Item content for a lazy photo list: the index picks a photo from items, and the photo is drawn
 * as a 78dp thumbnail. A tap opens the viewer by setting viewerState to the person's photos and
 * the tapped photo's position.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.PhotoAlbumPerson
import com.drabevio.app.data.PhotoItem

internal class PhotoItemContent(
    private val items: List<PhotoItem>,
    private val vm: AppViewModel,
    private val person: PhotoAlbumPerson,
    private val viewerState: MutableState<Pair<List<PhotoItem>, Int>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val photo = items[index]
        // The position is looked up in person.photos rather than items, giving -1 if the id is
        // absent; the handler is remembered per person and photo.
        CwPhotoThumb(
            vm,
            photo,
            78.dp,
            onClick = remember(person, photo) {
                { viewerState.value = person.photos to person.photos.indexOfPhoto(photo.id) }
            })
    }
}
