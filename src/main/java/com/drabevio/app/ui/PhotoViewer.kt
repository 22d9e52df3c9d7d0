/*
 * Shows a list of photos in a full-screen dialog pager where each photo can be zoomed, panned and
 * rotated, and provides a square thumbnail tile that loads a photo on its own. CwPhotoViewer holds
 * four snapshot maps keyed by photo id (bitmaps, rotations, scales, offsets) and passes them to
 * every PhotoPage, so the toolbar, gestures and pager all read and write the same per-photo state.
 * Saving goes from 点保存 (permission choice) to 保存当前 (pick the cached bitmap) to 保存到相册 (compress on
 * a background thread, report on the main looper). Pan limits come from 夹住平移, which uses 旋转适配比 for
 * quarter turns.
 */
package com.drabevio.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.PhotoItem
import com.drabevio.app.data.PhotoPicker
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlinx.coroutines.launch

/** 全屏照片查看器：左右滑动、双击放大、平移、旋转、保存相册和删除 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CwPhotoViewer(
    vm: AppViewModel,
    photos: List<PhotoItem>,
    index: Int,
    canDelete: Boolean,
    onClose: () -> Unit,
    onDelete: (PhotoItem) -> Unit
) {
    // Returning here keeps the pager from being built with no pages; coerceIn(0, -1) below would
    // throw on an empty range.
    if (photos.isEmpty()) return
    val context = LocalContext.current
    // With 5 photos and index 7 the pager opens on page 4; pageCount is a lambda, so it follows
    // the list's current size after deletions.
    val pagerState = rememberPagerState(
        initialPage = index.coerceIn(0, photos.size - 1),
        pageCount = { photos.size }
    )
    val scope = rememberCoroutineScope()
    // Keyed by photo id rather than page index, so cached bitmaps and view state stay with the
    // right photo when the list shifts; entries outlive the page, so swiping back reuses them.
    val bitmaps = remember { mutableStateMapOf<Int, Bitmap?>() }
    val rotations = remember { mutableStateMapOf<Int, Float>() }
    val scales = remember { mutableStateMapOf<Int, Float>() }
    val offsets = remember { mutableStateMapOf<Int, Offset>() }
    // True while a save is in flight; it disables the save button until the result callback clears
    // it.
    val saving = remember { mutableStateOf(false) }

    val current = photos.getOrNull(pagerState.currentPage)
    // A photo with no stored scale counts as 1; this value disables pager swiping while zoomed so
    // one-finger drags pan instead.
    val currentScale = current?.let { scales[it.id] } ?: 1f

    // After a deletion shrinks the list, a page past the end is moved back: viewing page 4 of 5
    // and deleting leaves size 4, so the pager scrolls to page 3.
    LaunchedEffect(photos.size) {
        if (photos.isEmpty()) return@LaunchedEffect
        if (pagerState.currentPage > photos.lastIndex) pagerState.scrollToPage(photos.lastIndex)
    }

    // The permission result is handed to PermissionResultHandler, built from the same context,
    // list, pager, bitmap cache and saving flag that the direct save path uses.
    val requestPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        PermissionResultHandler(context, photos, pagerState, bitmaps, saving)
    )

    // Turning off the platform default width lets the dialog fill the screen, and
    // decorFitsSystemWindows false lets the black background reach under the system bars.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = currentScale <= ZOOM_ACTIVE,
                key = { photos[it].id }
            ) { page ->
                PhotoPage(vm, photos[page], bitmaps, rotations, scales, offsets)
            }
            // The counter is 1-based, so page 0 of 3 shows as 1 / 3.
            Text(
                "${pagerState.currentPage + 1} / ${photos.size}",
                color = Color.White,
                fontSize = 14.sp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 16.dp)
            )
            if (current != null) {
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .background(Color(0x99000000))
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    ViewerButton(Icons.Filled.KeyboardArrowLeft, "上一张", enabled = pagerState.currentPage > 0) {
                        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
                    }
                    ViewerButton(Icons.Filled.RotateRight, "旋转") {
                        // Rotation steps through 0, 90, 180, 270: from 270 it becomes 360 % 360 =
                        // 0. Zoom and pan are reset because their limits depend on the
                        // orientation.
                        rotations[current.id] = ((rotations[current.id] ?: 0f) + 90f) % 360f
                        归位(scales, offsets, current)
                    }
                    ViewerButton(Icons.Filled.Download, "保存", enabled = !saving.value) {
                        点保存(context, requestPermission, photos, pagerState, bitmaps, saving)
                    }
                    // The viewer only reports the photo; it does not change the list itself, and
                    // the size effect above corrects the page once the caller's list shrinks.
                    ViewerButton(Icons.Filled.Delete, "删除", enabled = canDelete) {
                        onDelete(current)
                    }
                    ViewerButton(Icons.Filled.Close, "关闭", onClick = onClose)
                    ViewerButton(
                        Icons.Filled.KeyboardArrowRight,
                        "下一张",
                        enabled = pagerState.currentPage < photos.lastIndex
                    ) {
                        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                    }
                }
            }
        }
    }
}

/**
 * Puts one photo back to unzoomed and centred; its rotation is left as it is.
 */
internal fun 归位(
    scales: MutableMap<Int, Float>,
    offsets: MutableMap<Int, Offset>,
    item: PhotoItem
) {
    scales[item.id] = 1f
    offsets[item.id] = Offset.Zero
}

/**
 * Saves the photo on the current page from the bitmap cache, so it cannot save a photo whose bytes
 * have not finished loading.
 */
internal fun 保存当前(
    photos: List<PhotoItem>,
    pagerState: PagerState,
    bitmaps: SnapshotStateMap<Int, Bitmap?>,
    context: Context,
    saving: MutableState<Boolean>
) {
    // No photo at the current page means nothing happens and no message is shown.
    val item = photos.getOrNull(pagerState.currentPage) ?: return
    val bitmap = bitmaps[item.id] ?: run {
        Toast.makeText(context, "图片还没加载完，稍等一下再保存", Toast.LENGTH_SHORT).show()
        return
    }
    // The flag is set before the background work starts so the save button is disabled at once;
    // the callback clears it whether the save worked or not.
    saving.value = true
    保存到相册(context, item, bitmap) { message ->
        saving.value = false
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}


/**
 * Picks a path by API level: on Q and newer it saves without asking for WRITE_EXTERNAL_STORAGE; on
 * older versions it saves only if that permission is already granted.
 */
internal fun 点保存(
    context: Context,
    requestPermission: ManagedActivityResultLauncher<String, Boolean>,
    photos: List<PhotoItem>,
    pagerState: PagerState,
    bitmaps: SnapshotStateMap<Int, Bitmap?>,
    saving: MutableState<Boolean>
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        保存当前(photos, pagerState, bitmaps, context, saving)
    } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED
    ) {
        保存当前(photos, pagerState, bitmaps, context, saving)
    } else {
        // The save is not retried here; the launcher's result callback receives the outcome of the
        // request.
        requestPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}

/**
 * An icon above a small label; a disabled button stays visible at 0.32 alpha but ignores clicks,
 * and labelColor follows tint unless given.
 */
@Composable
internal fun ViewerButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    tint: Color = Color.White,
    labelColor: Color = tint,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, label, modifier = Modifier.size(23.dp), tint = tint.copy(alpha = if (enabled) 1f else 0.32f))
        Spacer(Modifier.height(4.dp))
        Text(label, color = labelColor.copy(alpha = if (enabled) 0.9f else 0.32f), fontSize = 11.sp, lineHeight = 15.sp)
    }
}

/**
 * Draws one photo and fills the shared cache with its bitmap on first show; scale, offset and
 * rotation are read from the shared maps, so toolbar actions, double tap and pinch all act on the
 * same values.
 */
@Composable
internal fun PhotoPage(
    model: AppViewModel,
    item: PhotoItem,
    bitmaps: MutableMap<Int, Bitmap?>,
    rotations: MutableMap<Int, Float>,
    scales: MutableMap<Int, Float>,
    offsets: MutableMap<Int, Offset>
) {
    val bitmap = bitmaps[item.id]
    // Both are keyed on the photo id, so a page reused for another photo starts with no failure
    // and an unmeasured size.
    val failed = remember(item.id) { mutableStateOf(false) }
    val container = remember(item.id) { mutableStateOf(IntSize.Zero) }
    val scale = scales[item.id] ?: 1f
    val offset = offsets[item.id] ?: Offset.Zero
    val rotation = rotations[item.id] ?: 0f
    // Extra shrink or grow applied only on quarter turns, so a rotated image still fits inside the
    // page.
    val fitRatio = 旋转适配比(bitmap, container.value, rotation)

    LaunchedEffect(item.id) {
        // An already cached photo is not fetched again. A failed fetch stores nothing, so the next
        // time this page is composed it tries again.
        if (bitmaps.containsKey(item.id)) return@LaunchedEffect
        when (val out = model.repo.photoBytes(item.id)) {
            is Outcome.Ok -> {
                // Bytes that do not decode are shown the same way as a failed fetch.
                PhotoPicker.toBitmap(out.value)?.let { bitmaps[item.id] = it } ?: run {
                    failed.value = true
                }
            }

            is Outcome.Fail -> failed.value = true
        }
    }

    // Pan limits depend on rotation, page size and bitmap, so the stored offset is clamped again
    // whenever one changes; it is written back only when clamping moved it.
    LaunchedEffect(rotation, container.value, bitmap) {
        val raw = offsets[item.id] ?: Offset.Zero
        val clamped = 夹住平移(bitmap, container.value, rotation, scales[item.id] ?: 1f, raw)
        if (clamped != raw) offsets[item.id] = clamped
    }

    // The measured pixel size feeds both helpers; before the first layout it is zero, and 夹住平移
    // then returns the pan unchanged.
    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { container.value = it },
        contentAlignment = Alignment.Center
    ) {
        // A failure takes priority over the spinner, so a failed photo never shows as loading
        // forever.
        when {
            failed.value -> Text("这张照片取不回来了", color = Color(0xFF9BA3AF), fontSize = 14.sp)
            bitmap == null -> CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.White, strokeWidth = 3.dp)
            else -> {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = item.note,
                    contentScale = ContentScale.Fit,
                    // The gestures sit before the layer, so pan is measured in screen pixels, not in
                    // the scaled and rotated image; they restart with the rotation their bounds use.
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(item.id, rotation) {
                            // 双指缩放、放大后单指平移，平移量始终夹在图片边界内
                            awaitEachGesture {
                                // Starts even if another handler already consumed the down event.
                                awaitFirstDown(requireUnconsumed = false)
                                do {
                                    val event = awaitPointerEvent()
                                    val zoom = event.calculateZoom()
                                    val pan = event.calculatePan()
                                    // zoom is the ratio since the previous event, multiplied into
                                    // the stored scale and floored at 1 so a pinch cannot shrink
                                    // below the fitted size.
                                    val newScale = ((scales[item.id] ?: 1f) * zoom).coerceAtLeast(1f)
                                    // Events are taken only when zoomed or with two or more
                                    // fingers; an unzoomed one-finger drag is left unconsumed for
                                    // the pager to turn pages.
                                    if (newScale > ZOOM_ACTIVE || event.changes.size > 1) {
                                        scales[item.id] = newScale
                                        val raw = (offsets[item.id] ?: Offset.Zero) + pan
                                        // Clamping uses the new scale, so zooming out pulls the
                                        // image back inside its bounds during the same gesture.
                                        offsets[item.id] = 夹住平移(bitmap, container.value, rotation, newScale, raw)
                                        event.changes.forEach { it.consume() }
                                    }
                                } while (event.changes.any { it.pressed })
                            }
                        }
                        .pointerInput(item.id) {
                            // Double tap toggles: a zoomed photo returns to scale 1 and zero pan,
                            // otherwise it jumps to 2.5 and keeps its current offset.
                            detectTapGestures(
                                onDoubleTap = {
                                    if ((scales[item.id] ?: 1f) > ZOOM_ACTIVE) {
                                        scales[item.id] = 1f
                                        offsets[item.id] = Offset.Zero
                                    } else {
                                        scales[item.id] = 2.5f
                                    }
                                }
                            )
                        }
                        .graphicsLayer(
                            scaleX = fitRatio * scale,
                            scaleY = fitRatio * scale,
                            translationX = offset.x,
                            translationY = offset.y,
                            rotationZ = rotation
                        )
                )
            }
        }
    }
}

/**
 * For a quarter turn, returns the factor that makes the rotated image fit. Page 1000x2000, bitmap
 * 4000x3000 at 90°: base = min(0.25, 0.667) = 0.25, drawn 1000x750; turned it needs 750 wide by
 * 1000 tall, so the result is min(1000/750, 2000/1000) = 1.333.
 */
private fun 旋转适配比(位图: Bitmap?, 容器: IntSize, 旋转: Float): Float {
    // Any multiple of 180 keeps the fitted layout, so 0 and 180 return 1, as do a missing bitmap
    // and an unmeasured page.
    if (位图 == null || 容器.width <= 0 || 容器.height <= 0 || 旋转 % 180f == 0f) return 1f
    val w = 位图.width.toFloat()
    val h = 位图.height.toFloat()
    if (w <= 0f || h <= 0f) return 1f
    val base = min(容器.width / w, 容器.height / h)
    // Held between 0.05 and 8 so extreme aspect ratios cannot produce a vanishing or huge image.
    return min(容器.width / (h * base), 容器.height / (w * base)).coerceIn(0.05f, 8f)
}

/**
 * Limits pan so a zoomed image's edge never moves inside the page edge; on an axis where the image
 * is no larger than the page the limit is 0 and it stays centred. Same page and bitmap at 90° and
 * scale 2: content 750x1000, total 2.667, maxX = (2000 - 1000) / 2 = 500, maxY ≈ 333, so (800,
 * -500) becomes (500, -333).
 */
internal fun 夹住平移(位图: Bitmap?, 容器: IntSize, 旋转: Float, 倍数: Float, 平移: Offset): Offset {
    if (容器.width <= 0 || 容器.height <= 0) return 平移
    // Without a bitmap the page size stands in, giving base 1; the floor of 1 keeps the divisions
    // below away from zero.
    val w = (位图?.width ?: 容器.width).toFloat().coerceAtLeast(1f)
    val h = (位图?.height ?: 容器.height).toFloat().coerceAtLeast(1f)
    val base = min(容器.width / w, 容器.height / h)
    // When upright is true (0° or 180°), width and height keep their roles; otherwise they are
    // swapped.
    val upright = 旋转 % 180f == 0f
    val contentW = (if (upright) w else h) * base
    val contentH = (if (upright) h else w) * base
    val total = 旋转适配比(位图, 容器, 旋转) * 倍数
    val maxX = ((contentW * total - 容器.width) / 2f).coerceAtLeast(0f)
    val maxY = ((contentH * total - 容器.height) / 2f).coerceAtLeast(0f)
    return Offset(平移.x.coerceIn(-maxX, maxX), 平移.y.coerceIn(-maxY, maxY))
}


/** 照片小方块：异步取载、失败兜底，可带删除角标 */
@Composable
fun CwPhotoThumb(
    vm: AppViewModel,
    photo: PhotoItem,
    size: Dp = 92.dp,
    onClick: () -> Unit,
    onDelete: (() -> Unit)? = null
) {
    // The tile keeps its own bitmap instead of the viewer's shared cache, so every tile fetches
    // its photo's bytes itself; state resets when the photo id changes.
    val bmp = remember(photo.id) { mutableStateOf<Bitmap?>(null) }
    val bad = remember(photo.id) { mutableStateOf(false) }
    LaunchedEffect(photo.id) {
        when (val out = vm.repo.photoBytes(photo.id)) {
            is Outcome.Ok -> {
                PhotoPicker.toBitmap(out.value)?.let { bmp.value = it } ?: run { bad.value = true }
            }

            is Outcome.Fail -> bad.value = true
        }
    }
    Box(
        modifier = Modifier
            .size(size)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        val value = bmp.value
        when {
            value != null -> Image(
                bitmap = value.asImageBitmap(),
                contentDescription = photo.note,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop
            )

            // The broken-image icon is shown only when nothing decoded; a loaded bitmap always
            // wins.
            bad.value -> Icon(
                Icons.Filled.BrokenImage,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )

            else -> CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        }
        // The delete badge appears only when a handler is given; it sits in the top-right corner
        // over the photo, and taps on it go to onDelete.
        if (onDelete != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(2.dp)
                    .size(20.dp)
                    .background(Color(0x99000000), RoundedCornerShape(10.dp))
                    .clickable(onClick = onDelete),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Delete, "删除照片", modifier = Modifier.size(13.dp), tint = Color.White)
            }
        }
    }
}

/** 把当前这张图写进系统相册（后台压缩，回主线程报结果） */
private fun 保存到相册(
    context: Context,
    photo: PhotoItem,
    bitmap: Bitmap,
    on结果: (String) -> Unit
) {
    // A blank person falls back to a fixed label, which is passed to saveToGallery.
    val display = if (photo.person.isBlank()) "村务照片" else photo.person
    // Compression runs on a plain background thread; the result is posted to the main looper
    // because the callback shows a Toast and writes Compose state.
    Thread {
        val out = ByteArrayOutputStream()
        // An exception from compress counts as failure, same as a false return; JPEG quality is
        // 90.
        val compressed = runCatching {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }.getOrDefault(false)
        // The gallery write is skipped when compression fails, because of the short-circuit &&.
        val saved = compressed && PhotoPicker.saveToGallery(context, out.toByteArray(), display)
        Handler(Looper.getMainLooper()).post {
            // Only two messages exist, so a compression failure and a gallery failure show the
            // same text.
            on结果(
                if (saved) "已保存到相册「村务照片」文件夹" else "保存失败，请检查存储权限"
            )
        }
    }.start()
}
