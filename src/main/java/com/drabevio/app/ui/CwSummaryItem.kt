package com.drabevio.app.ui

import androidx.compose.ui.graphics.Color

/** 汇总项：标签、数值、单位及可选颜色 */
data class CwSummaryItem(
    val label: String,
    val value: String,
    val unit: String = "",
    val color: Color? = null,
)
