/*
 * Value type bundling a string key and label with an icon and color.
 */
package com.drabevio.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class QuickEntry(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val color: Color,
)
