/*
 * Composable text showing a household's photo count and member count in small 12sp
 * onSurfaceVariant type, the same text PhotoSectionContent builds inline.
 */
package com.drabevio.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.PhotoHousehold

private class PhotoCountText(
    private val household: PhotoHousehold,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            "${household.photos} 张 · ${household.members} 人",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}
