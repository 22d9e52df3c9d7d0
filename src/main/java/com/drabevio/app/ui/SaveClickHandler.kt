package com.drabevio.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.drabevio.app.data.PhotoItem

/**
 * Click callback that forwards the launcher, context and viewer state to 点保存; it keeps no
 * state of its own.
 */
class SaveClickHandler(
    val context: Context,
    val launcher: ManagedActivityResultLauncher<String, Boolean>,
    val photos: List<PhotoItem>,
    val pagerState: PagerState,
    val bitmapCache: SnapshotStateMap<Int, Bitmap?>,
    val saving: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() =
        点保存(context, launcher, photos, pagerState, bitmapCache, saving)
}
