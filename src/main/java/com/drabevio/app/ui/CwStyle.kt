/*
 * Holds fixed Compose style constants in a singleton object: dp spacing, corner shapes, a shadow
 * elevation, a blue header gradient with its text colors, status colors and a progress-bar track
 * color.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * .cw-* 本地样式 token。
 */
object CwStyle {
    // —— 节奏（pad 12 / gap 10） ——
    val 页边距 = 12.dp
    val 卡间距 = 10.dp
    val 卡内 = 14.dp
    val 行内横 = 14.dp
    val 行内纵 = 13.dp
    val 区块上 = 18.dp
    val 区块下 = 7.dp
    val 分隔线缩进 = 14.dp

    // —— 圆角（16 / 11 / 8）——
    val 大圆角 = RoundedCornerShape(16.dp)
    val 中圆角 = RoundedCornerShape(11.dp)
    val 小圆角 = RoundedCornerShape(8.dp)

    // —— 阴影 ——
    val 卡阴影 = 1.dp

    // —— 头图渐变 ——
    val 头图渐变: Brush = Brush.linearGradient(
        listOf(Color(0xFF1A6BE0), Color(0xFF4A93F5))
    )
    val 头图主文字 = Color.White
    /**
     * The ARGB alpha byte 0xCC (204 of 255) makes this white about 80% opaque, so secondary header
     * text reads fainter than the primary text.
     */
    val 头图次文字 = Color(0xCCFFFFFF)

    // —— 状态色 ——
    val 成功色 = Color(0xFF12A06A)
    val 提醒色 = Color(0xFFE08A11)
    val 危险色 = Color(0xFFDC4B3E)

    // —— 进度条底色 ——
    val 茶雾 = Color(0xFFECEEF2)
}
