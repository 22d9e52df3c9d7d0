/*
 * Builds the app's fixed light Material 3 colour scheme and type scale and applies them through
 * DrabevioTheme, so Material components inside it read these values. It also works out bottom
 * spacing: 底部安全留白 measures the current bottom system insets and adds a margin. The two Modifier
 * extensions turn that figure into bottom padding, and the image-viewer one adds a further 22dp.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// drabevio 的配色：蓝色主色系。
private val CwBlue = Color(0xFF1A6BE0)
/**
 * Used as onPrimaryContainer, the text and icon colour drawn on the CwBlueLight container.
 */
private val CwBlueDark = Color(0xFF10469B)
private val CwBlueLight = Color(0xFFE3EEFD)
/**
 * Screen background; cards and sheets use the white surface role instead, so they stand apart from
 * it.
 */
private val CwBg = Color(0xFFEFF1F5)
/**
 * Shared by onBackground and onSurface, so text has the same colour on both.
 */
private val CwText = Color(0xFF16181D)
/**
 * Secondary text colour through onSurfaceVariant.
 */
private val CwMuted = Color(0xFF878E9B)
private val CwLine = Color(0xFFECEEF2)

/**
 * Roles not set here keep the lightColorScheme defaults. DrabevioTheme always passes this light
 * scheme, so the system dark mode setting does not change these colours.
 */
private val CwColors = lightColorScheme(
    primary = CwBlue,
    onPrimary = Color.White,
    primaryContainer = CwBlueLight,
    onPrimaryContainer = CwBlueDark,
    secondary = CwStyle.成功色,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFDFF4EC),
    onSecondaryContainer = Color(0xFF0B6B47),
    tertiary = CwStyle.提醒色,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFDF0DC),
    onTertiaryContainer = Color(0xFF8A5300),
    background = CwBg,
    onBackground = CwText,
    surface = Color.White,
    onSurface = CwText,
    surfaceVariant = Color(0xFFF5F7FA),
    onSurfaceVariant = CwMuted,
    error = CwStyle.危险色,
    onError = Color.White,
    errorContainer = Color(0xFFFCEBE8),
    onErrorContainer = Color(0xFF9C3123),
    outline = Color(0xFFD6DBE3),
    outlineVariant = CwLine,
)

// 全局统一的字号与行高。
private val CwType = Typography(
    headlineSmall = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.Bold, lineHeight = 29.sp),
    titleLarge = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp),
    titleSmall = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 23.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 15.sp, lineHeight = 23.sp),
    bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp),
    labelMedium = TextStyle(fontSize = 13.sp, lineHeight = 19.sp),
    labelSmall = TextStyle(fontSize = 12.sp, lineHeight = 17.sp),
)

// 底部安全呼吸量：在系统底部安全区之上再留 4dp。
private val 呼吸量 = 4.dp

// 看图器底部安全区额外抬高，只用于全屏看图器，不影响普通页面的呼吸量。
private val 看图器再抬 = 22.dp

// 整套 App 的主题出口，所有 Material 控件共用这一套配色和字体。
@Composable
fun DrabevioTheme(content: @Composable () -> Unit) {
    // Composables inside content read these through MaterialTheme.colorScheme and
    // MaterialTheme.typography; anything composed outside this wrapper gets the Material defaults
    // instead.
    MaterialTheme(colorScheme = CwColors, typography = CwType, content = content)
}

// 返回“当前设备实际底部安全区高度 + 呼吸量”，给不能改成 Modifier 的调用点用
// （比如 LazyGrid 的 contentPadding）。取几种底部 insets 中最大的一个。
@Composable
fun 底部安全留白(): Dp {
    // Each inset type reports its own bottom height and the largest one wins, so the result clears
    // whichever system area is tallest; for example, a 48dp navigation bar, a 32dp gesture area
    // and 0 for the others give 48dp.
    val base = listOf(
        WindowInsets.navigationBars,
        WindowInsets.systemGestures,
        WindowInsets.tappableElement,
        WindowInsets.displayCutout,
    ).maxOf { insets ->
        insets.asPaddingValues().calculateBottomPadding()
    }
    // Continuing the example, 48dp + 4dp returns 52dp, and 看图器底部内边距 adds 22dp more for 74dp.
    return base + 呼吸量
}

// 底部贴边的面板（底部导航、底部操作条）给自己加这个，自动避开底部系统区域。
@Composable
fun Modifier.底部安全内边距(): Modifier = padding(bottom = 底部安全留白())

// 全屏看图器专用：在底部安全留白之上再额外抬高。
@Composable
fun Modifier.看图器底部内边距(): Modifier = padding(bottom = 底部安全留白() + 看图器再抬)
