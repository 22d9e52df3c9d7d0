/*
 * Static display tables for the home screen: module tiles, tool entries and quick actions, each
 * pairing a key with a title, icon and colour. moduleUi looks up a module key in MODULE_UI and
 * falls back to a generic grey entry, so callers always get something to draw. The role constants
 * feed SYS_ONLY, which the two system-only tool entries pass as their roles.
 */
package com.drabevio.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessibilityNew
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// 模块作为一个"集合"，在这里给每个 key 配上名字/颜色/图标；新加模块只改这一处
data class ModuleUi(
    val key: String,
    val title: String,
    val icon: ImageVector,
    val color: Color
)

/**
 * moduleUi takes the first entry whose key matches, so if a key appeared twice, the later entry
 * could not be reached through it.
 */
val MODULE_UI: List<ModuleUi> = listOf(
    ModuleUi("villager", "户籍名册", Icons.Filled.People, Color(0xFF1A6BE0)),
    ModuleUi("party", "党员名册", Icons.Filled.Flag, Color(0xFFD8452E)),
    ModuleUi("retired", "退役军人", Icons.Filled.MilitaryTech, Color(0xFF12A06A)),
    ModuleUi("disabled", "残疾人员", Icons.Filled.AccessibilityNew, Color(0xFF8A5BD6)),
    ModuleUi("welfare", "兜底保障", Icons.Filled.VolunteerActivism, Color(0xFFE08A11)),
    ModuleUi("bank", "社保卡号", Icons.Filled.CreditCard, Color(0xFF0E8A8A)),
    ModuleUi("insurance_wheat", "小麦保险", Icons.Filled.Grass, Color(0xFFB58A00)),
    ModuleUi("insurance_corn", "玉米保险", Icons.Filled.Grass, Color(0xFF4E8C3A)),
    ModuleUi("land", "土地确权", Icons.Filled.Landscape, Color(0xFF5B7C99))
)

/**
 * This is a linear search with a fallback. An unlisted key such as "house" yields
 * ModuleUi("house", "house", Description icon, grey), so the raw key becomes the title and the
 * result is never null.
 */
fun moduleUi(key: String): ModuleUi =
    MODULE_UI.find { it.key == key } ?: ModuleUi(key, key, Icons.Filled.Description, Color(0xFF6B7C8D))

/**
 * These are plain strings. SYS_ONLY is built from ROLE_SYSTEM, so changing its text changes the
 * role carried by the sites and settings entries.
 */
const val ROLE_NORMAL = "普通管理员"
const val ROLE_SUPER = "超级管理员"
const val ROLE_SYSTEM = "系统管理员"

// 仅系统管理员可见的条目共用的角色列表
private val SYS_ONLY: List<String> = listOf(ROLE_SYSTEM)

/**
 * Entries that omit roles keep ToolEntry's default. Only sites and settings pass SYS_ONLY.
 */
val TOOL_ENTRIES: List<ToolEntry> = listOf(
    ToolEntry("logs", "操作日志", Icons.Filled.History, Color(0xFF6B7C8D), "谁在什么时候改了什么"),
    ToolEntry("profile", "个人资料", Icons.Filled.Person, Color(0xFF12A06A), "姓名、职务、手机号"),
    ToolEntry("password", "修改密码", Icons.Filled.Lock, Color(0xFFB58A00), "登录密码"),
    ToolEntry("admins", "管理员账号", Icons.Filled.ManageAccounts, Color(0xFF8A5BD6), "账号与角色"),
    ToolEntry("sites", "分站管理", Icons.Filled.Groups, Color(0xFF0E8A8A),
        "各村域名与到期时间", roles = SYS_ONLY),
    ToolEntry("settings", "系统设置", Icons.Filled.Settings, Color(0xFF5B7C99),
        "参数与 App 升级", roles = SYS_ONLY)
)

val 更新图标 = Icons.Filled.SystemUpdate

/**
 * Only "person" and "farm" have their own names. Any other value, including an empty string, maps
 * to "其他".
 */
fun 分组名(group: String): String = when (group) {
    "person" -> "人员名册"
    "farm" -> "农业与土地"
    else -> "其他"
}

// 快捷操作的 key
const val QUICK_SEARCH = "quick_search"
const val QUICK_ADD_VILLAGER = "quick_add_villager"
const val QUICK_BANK = "quick_bank"
const val QUICK_REPORT = "quick_report"

/**
 * Keys come from the QUICK_ constants so handlers can match on them. QUICK_BANK reuses the bank
 * module's icon and colour.
 */
val QUICK_ENTRIES: List<QuickEntry> = listOf(
    QuickEntry(QUICK_SEARCH, "查人", Icons.Filled.People, Color(0xFF1A6BE0)),
    QuickEntry(QUICK_ADD_VILLAGER, "新增户籍", Icons.Filled.PersonAdd, Color(0xFF12A06A)),
    QuickEntry(QUICK_BANK, "社保卡号", Icons.Filled.CreditCard, Color(0xFF0E8A8A)),
    QuickEntry(QUICK_REPORT, "报表统计", Icons.Filled.Assessment, Color(0xFF8A5BD6))
)
