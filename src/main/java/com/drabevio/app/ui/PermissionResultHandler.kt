package com.drabevio.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.drabevio.app.data.PhotoItem

/**
 * Callback for a Boolean result that hands the captured viewer state to onPermissionResult along
 * with that result.
 */
class PermissionResultHandler(
    val context: Context,
    val photos: List<PhotoItem>,
    val pagerState: PagerState,
    val bitmapCache: SnapshotStateMap<Int, Bitmap?>,
    val message: MutableState<String?>
) : Function1<Boolean, Unit> {

    override fun invoke(granted: Boolean): Unit =
        onPermissionResult(context, photos, pagerState, bitmapCache, message, granted)
}
