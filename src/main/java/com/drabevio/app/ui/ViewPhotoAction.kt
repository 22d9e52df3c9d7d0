package com.drabevio.app.ui

import androidx.compose.runtime.MutableState
import com.drabevio.app.data.PhotoAlbumPerson
import com.drabevio.app.data.PhotoItem

private class ViewPhotoAction(
    private val person: PhotoAlbumPerson,
    private val photo: PhotoItem,
    private val viewerState: MutableState<Pair<List<PhotoItem>, Int>?>,
) : () -> Unit {
    override fun invoke() {
        // Opens the viewer over the person's full photo list, at this photo's position.
        viewerState.value = person.photos to person.photos.indexOfPhoto(photo.id)
    }
}

/** Position of the photo with this id in the list, or -1 when it is not there. */
internal fun List<PhotoItem>.indexOfPhoto(id: Int): Int = indexOfFirst { it.id == id }

/** Lazy-list key of a photo: its id, so item state follows the photo. */
internal fun PhotoItem.photoKey(): Any = id
