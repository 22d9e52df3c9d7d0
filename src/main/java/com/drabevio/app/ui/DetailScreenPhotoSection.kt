/*
 * Draws the photo block of a detail screen: a header row showing the photo count, plus either
 * upload progress or camera and gallery actions, then a horizontal thumbnail strip or, when there
 * are no photos, a hint. All state is passed in as MutableState holders and both activity-result
 * launchers come from the caller, so this composable only reads the values and starts actions. The
 * launchers' results, which would update photos and the upload flags, are handled outside this
 * function.
 */
package com.drabevio.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.PhotoItem

// ============================================================================
// 照片 section
// ============================================================================
@Composable
internal fun DetailScreenPhotoSection(
    vm: AppViewModel,
    context: Context,
    takePhotoLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pickPhotoLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    photos: MutableState<List<PhotoItem>>,
    uploading: MutableState<Boolean>,
    uploadProgress: MutableState<String>,
    error: MutableState<String>,
    cameraTempFile: MutableState<Uri?>,
    viewIndex: MutableState<Int?>,
    pendingDelete: MutableState<PhotoItem?>
) {
    Column {
        // Title, count and actions share one vertically centred line, and 6 dp padding spacers
        // separate the pieces.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "证件留档",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.padding(start = 6.dp))
            // With an empty list this shows the placeholder text; with three photos it shows "3
            // 张".
            Text(
                if (photos.value.isEmpty()) "还没有照片"
                else "${photos.value.size} 张",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            // The weighted spacer takes all leftover width, which pushes the progress indicator or
            // the action buttons to the right edge.
            Spacer(Modifier.weight(1f))

            // During an upload the camera and gallery buttons are not composed at all, so a new
            // capture or pick cannot start until uploading becomes false.
            if (uploading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp
                )
                Spacer(Modifier.padding(start = 6.dp))
                // ifBlank falls back to the default label when the progress text is empty or only
                // whitespace.
                Text(
                    uploadProgress.value.ifBlank { "上传中…" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            } else {
                Text(
                    "拍照",
                    modifier = Modifier
                        .clickable {
                            // Hands the helper the context, the camera launcher and the shared
                            // error and cameraTempFile states.
                            拍照留档(context, takePhotoLauncher, error, cameraTempFile)
                        }
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp
                )
                Text(
                    "相册",
                    modifier = Modifier
                        .clickable {
                            pickPhotoLauncher.launch("image/*")
                        }
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp
                )
            }
        }
        if (photos.value.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are indexed by position, and the key and content type are computed from
                // the current list. Stable keys let Compose keep each thumbnail's state when
                // photos are removed or reordered.
                items(
                    photos.value.size,
                    key = ItemKeyAt(PhotoIdKey, photos.value),
                    contentType = ItemTypeAt(NoPhotoContentType, photos.value),
                ) { index ->
                    PhotoThumbItemContent(photos.value, vm, photos, viewIndex, pendingDelete)(this, index)
                }
            }
        } else {
            // Shown only when the list is empty; it takes the place of the thumbnail strip.
            Spacer(Modifier.height(8.dp))
            Text(
                "把身份证、残疾证、低保证这些纸质材料拍下来存在这里，以后不用再翻档案盒。" +
                        "「相册」可以一次选多张。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.height(6.dp))
        // This footnote is composed in every state, whether or not there are photos.
        Text(
            "照片按人保存，同一人在各名册之间互通；点开可以放大、旋转，也能保存到手机相册。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp
        )
    }
}
