/*
 * Composable header for the household photo section of a lazy list: a section title whose trailing
 * slot shows the household's photo and member counts in 12sp text.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.PhotoHousehold

internal class PhotoSectionContent(
    private val household: PhotoHousehold,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CwSectionTitle(
            "本户留档照片",
            trailing = { Text("${household.photos} 张 · ${household.members} 人", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) })
    }
}
