package com.drabevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabevio.app.data.AdminRow
import com.drabevio.app.data.prettyTime

/** 资料行（左色带 + 文案）。 */
@Composable
private fun 资料行(标签: String, 内容: String, 色: Color) =
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Box(modifier = Modifier.width(3.dp).height(14.dp).background(色))
        Spacer(Modifier.width(8.dp))
        Text("$标签：$内容", color = CwStyle.二级字, fontSize = 12.sp)
    }

/** 可操作的账号卡——编辑 / 启停 / 重置密码 / 删除。 */
@Composable
private fun 账号卡(
    行: AdminRow,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onReset: () -> Unit,
    onDelete: () -> Unit,
) {
    CwCard {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank realname falls back to the username, so the title is never empty when a
                // username exists.
                Text(行.realname.ifBlank { 行.username }, color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.padding(start = 6.dp))
                // The badge colour is picked by exact role text. Unknown roles use the primary
                // colour.
                CwBadge(行.role, when (行.role) {
                    "系统管理员" -> MaterialTheme.colorScheme.error
                    "超级管理员" -> CwStyle.提醒色
                    else -> MaterialTheme.colorScheme.primary
                })
                // Any status other than 1, including 0 or unknown values, shows the 已停用 badge.
                if (行.status != 1) {
                    Spacer(Modifier.padding(start = 5.dp)); CwBadge("已停用", MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (行.isSelf == 1) {
                    Spacer(Modifier.padding(start = 5.dp)); CwBadge("我自己", CwStyle.成功色)
                }
            }
            Spacer(Modifier.height(6.dp)); Text("账号 ${行.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            // A site name of "——" counts as no site, the same as a blank one.
            val 有效站点 = 行.siteName.takeIf { it.isNotBlank() && it != "——" }
            // With no site, only 系统管理员 shows 全站. Other roles get an empty string, which is dropped
            // below.
            val 站点文字 = (有效站点 ?: if (行.role == "系统管理员") "全站" else "")
            // Blank parts are filtered out before joining, so no stray " · " appears. For example,
            // site "", duty 站长 and phone "" give just 站长.
            val 副描述 = listOf(站点文字, 行.duty ?: "", 行.phone ?: "").filter { it.isNotBlank() }.joinToString(" · ")
            if (副描述.isNotBlank()) { Spacer(Modifier.height(3.dp)); Text(副描述, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
            // 该账号的最近登录时间与次数（有记录时才显示）
            if (!行.lastLoginAt.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                Text("最后登录 ${prettyTime(行.lastLoginAt)}（共 ${行.loginCount} 次）", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // The button row shows if either flag is 1, so a card with only canRemove shows a lone
            // 删除 button.
            val 可管理 = 行.canManage == 1 || 行.canRemove == 1
            if (可管理) {
                Spacer(Modifier.height(4.dp))
                // 按钮组靠左，间距 2dp
                Row(verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    if (行.canManage == 1) {
                        TextButton(onClick = onEdit) { Text("编辑") }
                        // 不能停用/解停自己
                        if (行.isSelf != 1) TextButton(onClick = onToggle) { Text(if (行.status == 1) "停用" else "启用") }
                        TextButton(onClick = onReset) { Text("重置密码") }
                    }
                    if (行.canRemove == 1) TextButton(onClick = onDelete) { Text("删除") }
                }
            }
        }
    }
}
