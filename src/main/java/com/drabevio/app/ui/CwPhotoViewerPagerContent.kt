/*
 * Renders one pager page: the photo at the page index goes to PhotoPage with the shared per-photo
 * state maps, or a centered grey notice appears when the index lies outside the list.
 */
package com.drabevio.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.PhotoItem

/**
 * Holds the maps so each page call passes the same shared, observable state to PhotoPage.
 */
internal class CwPhotoViewerPagerContent(
    private val photos: List<PhotoItem>,
    private val vm: AppViewModel,
    private val bitmapCache: SnapshotStateMap<Int, Bitmap?>,
    private val rotation: SnapshotStateMap<Int, Float>,
    private val scale: SnapshotStateMap<Int, Float>,
    private val offset: SnapshotStateMap<Int, Offset>
) {

    @Composable
    operator fun invoke(scope: PagerScope, index: Int) {
        // getOrNull returns null for any index outside 0 until photos.size, e.g. index 5 with four
        // photos.
        val photo = photos.getOrNull(index)
        if (photo == null) {
            Box(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "这张照片已经不在列表里了",
                    color = Color(0xFF9BA3AF),
                    fontSize = 14.sp
                )
            }
            // Return early so PhotoPage is never called without a photo.
            return
        }
        PhotoPage(
            vm,
            photo,
            bitmapCache,
            rotation,
            scale,
            offset
        )
    }
}
