package com.drabevio.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 共用的 .cw-* 组件：卡片、分组、行、按钮、顶栏、状态页与对话框。
 */

// —— 卡片 ——

/** 白底大圆角卡片；给了 onClick 整张卡可点。innerPadding 以 dp 计。 */
@Composable
fun CwCard(
    modifier: Modifier = Modifier,
    innerPadding: Int = CwStyle.卡内.value.toInt(),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    val elevation = CardDefaults.cardElevation(defaultElevation = CwStyle.卡阴影)
    val inner: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.fillMaxWidth().padding(innerPadding.dp), content = content)
    }
    if (onClick != null) {
        Card(onClick, modifier.fillMaxWidth(), shape = CwStyle.大圆角, colors = colors, elevation = elevation, content = inner)
    } else {
        Card(modifier.fillMaxWidth(), shape = CwStyle.大圆角, colors = colors, elevation = elevation, content = inner)
    }
}

/** 头图：蓝色渐变大圆角块，文字用 CwStyle.头图主文字 / 头图次文字。 */
@Composable
fun CwGradientHeader(content: @Composable () -> Unit) {
    Box(
        Modifier.fillMaxWidth().clip(CwStyle.大圆角).background(CwStyle.头图渐变)
            .padding(horizontal = 18.dp, vertical = 20.dp),
    ) { content() }
}

// —— 分组（白底圆角，行自带内边距）——

/** 分组块；有 title 时在块上方显示组标题。 */
@Composable
fun CwGroup(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        if (!title.isNullOrBlank()) CwGroupTitle(title)
        Column(
            Modifier.fillMaxWidth().clip(CwStyle.中圆角).background(MaterialTheme.colorScheme.surface),
            content = content,
        )
    }
}

/** 分组上方的小标题。 */
@Composable
fun CwGroupTitle(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 4.dp, top = CwStyle.区块下, bottom = CwStyle.区块下),
    )
}

/** 组内分隔线；inset 为 false 时通栏不缩进。 */
@Composable
fun CwGroupDivider(inset: Boolean = true) {
    HorizontalDivider(
        modifier = if (inset) Modifier.padding(start = CwStyle.分隔线缩进) else Modifier,
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/**
 * 组内一行：可选前置图标、标题与副标题，右侧为值或操作文字；可点且 trailing 时带右箭头。
 * isDestructive 时标题用错误色。
 */
@Composable
fun CwGroupRow(
    title: String,
    value: String = "",
    subtitle: String = "",
    leadingIcon: ImageVector? = null,
    iconTint: Color = MaterialTheme.colorScheme.primary,
    actionText: String = "",
    isDestructive: Boolean = false,
    trailing: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = CwStyle.行内横, vertical = CwStyle.行内纵),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) {
            Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(22.dp), tint = iconTint)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (isDestructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        if (value.isNotEmpty()) {
            Spacer(Modifier.width(10.dp))
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.End,
            )
        }
        if (actionText.isNotEmpty()) {
            Spacer(Modifier.width(10.dp))
            Text(actionText, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
        }
        if (trailing && onClick != null) {
            Spacer(Modifier.width(4.dp))
            ChevronRight()
        }
    }
}

/** 卡内的「标签 — 值」行；给了 onClick 值可点（如拨号）。 */
@Composable
fun CwRow(
    label: String,
    value: String,
    onClick: (() -> Unit)? = null,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = valueColor,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
        )
    }
}

/** 只读信息：小标签在上，值在浅底框里。 */
@Composable
fun CwInfoField(label: String, value: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(3.dp))
        Text(
            value,
            modifier = Modifier.fillMaxWidth().clip(CwStyle.小圆角)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
        )
    }
}

/** 单行输入框，标签浮在框上。 */
@Composable
fun CwField(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String = "") {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        placeholder = { Text(placeholder, fontSize = 13.sp) },
        singleLine = true,
    )
}

// —— 按钮与标记 ——

/** 按钮色调。 */
enum class CwTone { Primary, Danger }

/** 通栏按钮；outlined 为描边样式，loading 时显示转圈且不可点。 */
@Composable
fun CwButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tone: CwTone = CwTone.Primary,
    outlined: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val color = when (tone) {
        CwTone.Primary -> MaterialTheme.colorScheme.primary
        CwTone.Danger -> CwStyle.危险色
    }
    val m = modifier.fillMaxWidth().padding(vertical = 4.dp).height(46.dp)
    val label: @Composable RowScope.() -> Unit = {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = if (outlined) color else MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
    if (outlined) {
        OutlinedButton(
            onClick = onClick, modifier = m, enabled = enabled && !loading, shape = CwStyle.中圆角,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = color),
            content = label,
        )
    } else {
        Button(
            onClick = onClick, modifier = m, enabled = enabled && !loading, shape = CwStyle.中圆角,
            colors = ButtonDefaults.buttonColors(containerColor = color),
            content = label,
        )
    }
}

/** 筛选小块：选中时主色浅底。 */
@Composable
fun CwChip(text: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(text, fontSize = 13.sp) },
        shape = CwStyle.小圆角,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
            selectedLabelColor = MaterialTheme.colorScheme.primary,
        ),
    )
}

/** 小标徽：color 文字配同色浅底。 */
@Composable
fun CwBadge(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = color,
        fontSize = 11.sp,
        maxLines = 1,
    )
}

/** 区块标题；padding 为左右内边距，trailing 放在右侧。 */
@Composable
fun CwSectionTitle(
    text: String,
    topPad: Dp = CwStyle.区块上,
    padding: Dp = 4.dp,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().padding(start = padding, end = padding, top = topPad, bottom = CwStyle.区块下),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        trailing?.invoke()
    }
}

/** 灰色小字说明。 */
@Composable
fun CwHint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 18.sp)
}

/** 行尾右箭头。 */
@Composable
fun ChevronRight(tint: Color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)) {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
}

/** 必填标记：必填时显示红色星号。 */
@Composable
fun RequiredMark(required: Boolean) {
    if (required) Text(" *", color = MaterialTheme.colorScheme.error)
}

// —— 顶栏 ——

/** 顶栏：返回按钮 + 标题，actions 放右侧。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CwTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
    )
}

// —— 状态页 ——

/** 失败页：居中的消息，给了 onRetry 时下方一个按钮（默认「重试」）。 */
@Composable
fun CwFail(message: String, buttonText: String = "重试", onRetry: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center)
        if (onRetry != null) {
            Spacer(Modifier.size(12.dp))
            TextButton(onClick = onRetry) { Text(buttonText, color = MaterialTheme.colorScheme.primary) }
        }
    }
}

/** 加载中：居中转圈。 */
@Composable
fun CwLoading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
    }
}

/** 空列表：居中的灰字。 */
@Composable
fun CwEmpty(text: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** 确认对话框；danger 时确认按钮用危险色。 */
@Composable
fun CwConfirmDialog(
    title: String,
    message: String,
    confirmText: String = "确定",
    dismissText: String = "取消",
    danger: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message, fontSize = 14.sp) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmText, color = if (danger) CwStyle.危险色 else MaterialTheme.colorScheme.primary)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissText) } },
    )
}

// —— 宫格 ——

/** 功能入口宫格：每行 columns 个，点一格回调它的 key。 */
@Composable
fun CwEntryGrid(itemsList: List<CwEntryItem>, columns: Int, onClick: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(CwStyle.大圆角).background(MaterialTheme.colorScheme.surface)
            .padding(vertical = 6.dp),
    ) {
        itemsList.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { item ->
                    Column(
                        Modifier.weight(1f).clickable { onClick(item.key) }.padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier.size(40.dp).clip(CwStyle.中圆角).background(item.color.copy(alpha = 0.12f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(item.icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = item.color)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(item.label, color = MaterialTheme.colorScheme.onSurface, fontSize = 12.sp, maxLines = 1)
                    }
                }
                // 末行不满时补空位，保持各格等宽。
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// —— Toast ——

/** 短时 Toast。 */
fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
