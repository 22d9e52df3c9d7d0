package com.drabevio.app.ui

import androidx.compose.runtime.Composer
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.PhotoItem

// Restarts the photo viewer with its captured arguments when its scope is recomposed.
class CwPhotoViewerRecomposer(
    val vm: AppViewModel,
    val photos: List<PhotoItem>,
    val initialIndex: Int,
    val flag: Boolean,
    val onClose: () -> Unit,
    val onChange: (PhotoItem) -> Unit,
    val changed: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Forwards the captured arguments, including the captured changed value, together with the
     * composer and force flag supplied at restart.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
        cwPhotoViewerRecompose(vm, photos, initialIndex, flag, onClose, onChange, changed, composer, force)
}
