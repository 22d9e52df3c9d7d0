package com.drabevio.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 统计数：数字展示。
 */
data class CwStatItem(
    val key: String,
    val label: String,
    val value: String,
    val unit: String = "",
    val color: Color = Color(0xFF1E6FD9),
    val icon: ImageVector? = null,
    val sub: String = "",
    val route: String = "",
)
