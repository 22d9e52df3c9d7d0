package com.drabevio.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Immutable display data for one module; equality compares all four fields.
 */
data class ModuleUi(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val color: Color,
)
