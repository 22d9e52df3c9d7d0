package com.drabevio.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** 功能入口 */
data class CwEntryItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val hint: String = "",
    /** 小标徽文字 */
    val badge: String = "",
)
