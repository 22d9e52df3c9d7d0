/*
 * Draws a full-screen photo viewer with a top bar naming the current photo, a horizontal pager of
 * photos and a bottom bar of actions. PhotoViewerContent owns no state: per-photo rotation, zoom,
 * pan and decoded bitmaps live in snapshot maps keyed by photo id, and these are shared with the
 * pager's page content. Edits made here, such as rotating or resetting zoom, therefore recompose
 * the matching page. The scale value is checked against ZOOM_ACTIVE to lock pager swiping and show
 * the zoom hint. Page changes go through pagerState in coroutines on scope, while saving and
 * deleting are handed to 点保存 and onDelete.
 */
package com.drabevio.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Rotate90DegreesCcw
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.PhotoItem
import com.drabevio.app.data.prettyTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the caller's state and callbacks so invoke can compose with no parameters; currentPhoto,
 * scale and canDelete are fixed for one instance, so new values need a new instance.
 */
private class PhotoViewerContent(
    private val pagerState: PagerState,
    private val scale: Float,
    private val photos: List<PhotoItem>,
    private val onClose: () -> Unit,
    private val currentPhoto: PhotoItem?,
    private val viewModel: AppViewModel,
    private val bitmapCache: SnapshotStateMap<Int, Bitmap?>,
    private val rotations: SnapshotStateMap<Int, Float>,
    private val scales: SnapshotStateMap<Int, Float>,
    private val offsets: SnapshotStateMap<Int, Offset>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val canDelete: Boolean,
    private val onDelete: (PhotoItem) -> Unit,
    private val isSaving: MutableState<Boolean>
) {

    /**
     * Composes the viewer as one dark column from top to bottom; the pager gets weight 1f, so it
     * fills whatever height the two bars leave.
     */
    @Composable
    operator fun invoke() {
                Column(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF101214))
        ) {

        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                // The title falls back from person to note to a fixed label, so a null
                // currentPhoto or blank fields still show text; ifBlank treats whitespace-only
                // values as empty.
                Text(
                    text = currentPhoto?.person.orEmpty().ifBlank { currentPhoto?.note.orEmpty().ifBlank { "留档照片" } },
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                val sub = listOf(
                    currentPhoto?.originLabel ?: "",
                    currentPhoto?.createdAt.orEmpty().ifBlank { null }?.let(::prettyTime) ?: ""
                )
                    .filter { it.isNotBlank() }
                    .joinToString("　")
                // Skipped when both parts are blank, so the 2dp spacer leaves no empty gap under
                // the title.
                if (sub.isNotBlank()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = sub,
                        color = Color(0xFF9BA3AF),
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The counter is one-based, so currentPage 0 of 5 photos reads "1 / 5".
            Text(
                text = "${pagerState.currentPage + 1} / ${photos.size}",
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 10.dp)
            )
            // A 34dp box with 17dp corners, half its size, gives a round close button.
            Box(
                Modifier
                    .size(34.dp)
                    .background(Color(0x33FFFFFF), RoundedCornerShape(17.dp))
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "关闭",
                    tint = Color.White,
                    modifier = Modifier.size(19.dp)
                )
            }
        }

        // Pager 区域：放大时用 userScrollEnabled 锁住 pager 滑动，避免误触发切页。
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            userScrollEnabled = scale <= ZOOM_ACTIVE
        ) { page ->
            CwPhotoViewerPagerContent(photos, viewModel, bitmapCache, rotations, scales, offsets)(this, page)
        }

        // Bottom action bar
        Column(Modifier.看图器底部内边距()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Disabled on the first page; the scroll is started with scope.launch, which the
                // plain click lambda needs before it can run a coroutine.
                ViewerButton(
                    icon = Icons.Default.ChevronLeft,
                    label = "上一张",
                    enabled = pagerState.currentPage > 0,
                    onClick = {
                        scope.launch {
                            scrollToPreviousPage(pagerState)
                        }
                    }
                )
                // Rotation is stored per photo id and steps by 90 modulo 360, so 270 wraps to 0
                // instead of growing without limit; nothing happens when there is no current
                // photo.
                ViewerButton(
                    icon = Icons.Default.Rotate90DegreesCcw,
                    label = "旋转",
                    onClick = {
                        val p = currentPhoto ?: return@ViewerButton
                        rotations[p.id] = ((rotations[p.id] ?: 0f) + 90f) % 360f
                    }
                )
                // Both the label and the enabled flag follow isSaving, so while it is true the
                // button shows progress and ignores taps.
                ViewerButton(
                    icon = Icons.Default.Download,
                    label = if (isSaving.value) "保存中" else "保存",
                    enabled = !isSaving.value,
                    onClick = {
                        点保存(context, storagePermissionLauncher, photos, pagerState, bitmapCache, isSaving)
                    }
                )
                // The delete button appears only when canDelete is true, and tapping it with no
                // current photo does nothing.
                if (canDelete) {
                    ViewerButton(
                        icon = Icons.Default.Delete,
                        label = "删除",
                        labelColor = Color(0xFFFF6B6B),
                        onClick = { currentPhoto?.let(onDelete) }
                    )
                }
                // Disabled on the last page; with an empty list, size - 1 is -1, so it stays
                // disabled, just as Previous does at page 0.
                ViewerButton(
                    icon = Icons.Default.ChevronRight,
                    label = "下一张",
                    enabled = pagerState.currentPage < photos.size - 1,
                    onClick = { scope.launch { scrollToNextPage(pagerState) } }
                )
            }

            // 缩放系数小提示条
            if (scale > ZOOM_ACTIVE) {
                // The hint uses the same ZOOM_ACTIVE threshold as the pager's userScrollEnabled, so it
                // shows exactly while paging is locked. Tapping it passes the current photo to 归位
                // with the shared scale and offset maps.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The "%.1f" format rounds to one decimal, so a scale of 2.46 shows "2.5×"; it
                    // uses the default locale, so the decimal separator may be a comma.
                    Text(
                        text = "已放大 ${"%.1f".format(scale)}× · 双击或点这里看全图",
                        color = Color(0xFF9BA3AF),
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clickable { currentPhoto?.let { 归位(scales, offsets, it) } }
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
        }
        }
    }
}
