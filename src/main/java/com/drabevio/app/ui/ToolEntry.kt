package com.drabevio.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// 一个工具入口（首页网格按钮）：节点 key（路由用）/ 展示名 / 图标 / 图标底色 / 副标题。
// roles 为空表示对所有角色开放；否则只对列出的角色显示。
data class ToolEntry(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val hint: String = "",  // 首页按钮的一句说明文案
    val roles: List<String> = emptyList(),
) {
    /**
     * An empty roles list shows the entry to every role; otherwise role must match a listed string
     * exactly.
     */
    fun visibleFor(role: String): Boolean = roles.isEmpty() || role in roles
}
