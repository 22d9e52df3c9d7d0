/*
 * Runs one touch gesture on a photo page, reading and writing that photo's zoom and pan in the
 * shared tables keyed by photo id. Each pointer event multiplies the stored zoom by the pinch
 * ratio and clamps it to 1–5. It then shifts the pan so the point under the fingers stays put,
 * adds the finger movement, and stores the result through 夹住平移 with the bitmap, rotation and
 * container size.
 */
package com.drabevio.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.IntSize
import com.drabevio.app.data.PhotoItem

/** 缩放超过此倍率即视为放大态（避免 1.0–1.01 误判为缩放态） */
internal const val ZOOM_ACTIVE = 1.01f
private const val ZOOM_NONE = 1.0f

/**
 * 放大页内手势：
 * - 未放大且未出现多指：不消费事件
 * - 放大后或出现多指：按缩放与平移更新照片，并消费事件
 * - 所有手指抬起时结束
 */
internal suspend fun AwaitPointerEventScope.photoPageZoomGesture(
    zoomTable: MutableMap<Int, Float>,
    photo: PhotoItem,
    panTable: MutableMap<Int, Offset>,
    bitmap: Bitmap,
    rotation: Float,
    containerSize: MutableState<IntSize>,
) {
    // Starts even if another handler already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    var multiTouch = false
    do {
        val event = awaitPointerEvent()
        // Once set, this stays true until the gesture ends, so lifting one finger keeps zoom
        // handling active.
        if (event.changes.count { it.pressed } >= 2) {
            multiTouch = true
        }

        val zoom = zoomTable[photo.id] ?: ZOOM_NONE
        if (!multiTouch && zoom <= ZOOM_ACTIVE) {
            if (event.changes.any { it.pressed }) continue
            else break
        }

        var zoomChange = event.calculateZoom()
        // Non-finite or non-positive ratios become 1, leaving zoom unchanged for this event.
        if (zoomChange.isInfinite() || zoomChange.isNaN() || zoomChange <= 0f) {
            zoomChange = ZOOM_NONE
        }
        val pan = event.calculatePan()

        // Example: zoom 4 times ratio 1.5 gives 6, which is clamped to 5.
        val newZoom = (zoom * zoomChange).coerceIn(ZOOM_NONE, 5f)
        val pivot = panTable[photo.id] ?: Offset.Zero
        val focal = event.calculateCentroid(useCurrent = false)
        val container = containerSize.value

        // Centroid as an offset from the container center; zero if the centroid is unspecified or
        // the container is unmeasured.
        val focalFromCenter =
            if (focal != Offset.Unspecified &&
                container.width > 0 &&
                container.height > 0
            ) {
                Offset(
                    focal.x - container.width / 2f,
                    focal.y - container.height / 2f,
                )
            } else {
                Offset.Zero
            }

        val newPan =
            if (newZoom <= ZOOM_ACTIVE) {
                // Back at base zoom, the pan resets to center.
                Offset.Zero
            } else {
                // Keeps the point under the fingers fixed: pivot 0, focal 100 px right of center,
                // zoom 1 to 2 gives byFocal -100.
                val byFocal = (pivot - focalFromCenter) * (newZoom / zoom) + focalFromCenter
                byFocal + pan
            }

        zoomTable[photo.id] = newZoom
        panTable[photo.id] =
            夹住平移(
                bitmap,
                container,
                rotation,
                newZoom,
                newPan,
            )
        event.changes.forEach { it.consume() }
        if (!event.changes.any { it.pressed }) break
    } while (true)
}
