package com.drabevio.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.drabevio.app.data.PhotoItem

/**
 * Callback for a Boolean result that saves the current photo with the captured viewer state when
 * the permission was granted.
 */
class PermissionResultHandler(
    val context: Context,
    val photos: List<PhotoItem>,
    val pagerState: PagerState,
    val bitmapCache: SnapshotStateMap<Int, Bitmap?>,
    val saving: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(granted: Boolean) {
        if (granted) {
            保存当前(photos, pagerState, bitmapCache, context, saving)
        } else {
            Toast.makeText(context, "没有存储权限，无法保存到相册", Toast.LENGTH_LONG).show()
        }
    }
}
