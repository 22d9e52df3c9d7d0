/*
 * Hosts the logged-in home. A bottom bar with two tabs switches between a home page and the
 * personal page. The home page loads the module list and then the stats, matching each stat key to
 * a module to label it and make it clickable. It then lays out a header, the stats grid, fixed
 * quick actions and one entry grid per module group. Module taps, quick actions and adds all leave
 * through the caller's callbacks.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.Api
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.ModuleBrief
import com.drabevio.app.data.Outcome
import com.drabevio.app.data.optStr

/**
 * Tab order matters: index 0 is the home page, and any other index shows the personal page.
 */
private val 页签们 = listOf(页签("首页", Icons.Filled.Home), 页签("我的", Icons.Filled.Person))

/**
 * 主页框架：底部页签切换"首页"（统计、快捷操作、按分组的名册）与"我的"（MeContent）。
 */
@Composable
fun MainScaffold(
    model: AppViewModel,
    onModule: (String) -> Unit,
    onTool: (String) -> Unit,
    onAdd: (String) -> Unit,
    onUpdate: () -> Unit,
    onChangeServer: () -> Unit,
    onLogout: () -> Unit,
) {
    // Saveable, so coming back from a tool page lands on the tab it was opened from.
    var tab by rememberSaveable { mutableStateOf(0) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Each item's index doubles as the tab value, so the list order decides which page
                // a tab opens.
                页签们.forEachIndexed { i, t ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Box(Modifier.padding(padding)) {
            if (tab == 0) 首页(model, onModule, onTool, onAdd)
            else MeContent(model, onTool, onUpdate, onLogout, onChangeServer)
        }
    }
}

@Composable
private fun 首页(
    model: AppViewModel,
    onModule: (String) -> Unit,
    onTool: (String) -> Unit,
    onAdd: (String) -> Unit,
) {
    // Module list; besides feeding the grids, it is where the stats mapping below looks up each
    // stat key.
    var modules by remember { mutableStateOf<List<ModuleBrief>>(emptyList()) }
    var stats by remember { mutableStateOf<List<CwStatItem>>(emptyList()) }
    var error by remember { mutableStateOf("") }

    // stats 按名册 key 给出数量，用名册的名称、颜色、图标和计数单位展示。
    LaunchedEffect(Unit) {
        // Modules load first because the stats mapping reads them. If this call failed, the list
        // is empty, so every stat falls back to its built-in title, an empty unit and an empty
        // route.
        when (val r = model.repo.modules()) {
            is Outcome.Ok -> modules = r.value
            is Outcome.Fail -> {
                // Only the modules failure is shown on the page; a stats failure just leaves the
                // overview hidden.
                error = r.message
                if (r.code == Api.CODE_UNAUTHORIZED) model.markSessionExpired()
            }
        }
        when (val r = model.repo.stats()) {
            is Outcome.Ok -> stats = r.value.keys.map { key ->
                val ui = moduleUi(key)
                val m = modules.find { it.key == key }
                // The value is read as a string. A key with no matching module gets route "",
                // which leaves its card unclickable.
                CwStatItem(key, m?.label ?: ui.title, r.value.optStr(key), m?.countUnit ?: "", ui.color, ui.icon,
                    route = if (m != null) key else "")
            }
            is Outcome.Fail -> if (r.code == Api.CODE_UNAUTHORIZED) model.markSessionExpired()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = CwStyle.页边距),
    ) {
        Spacer(Modifier.height(CwStyle.页边距))
        CwGradientHeader {
            Column {
                Text(
                    model.siteName.ifBlank { "村务管理系统" },
                    color = CwStyle.头图主文字, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(4.dp))
                // Name and role are joined with " · " after dropping blanks, so a missing one
                // leaves no stray separator.
                Text(
                    listOf(model.adminName, model.adminRole).filter { it.isNotBlank() }.joinToString(" · "),
                    color = CwStyle.头图次文字, fontSize = 13.sp,
                )
            }
        }

        if (error.isNotEmpty()) {
            Spacer(Modifier.height(CwStyle.卡间距))
            CwCard { Text(error, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
        }

        // The overview section is skipped entirely until stats arrive, and for good if they fail.
        if (stats.isNotEmpty()) {
            CwSectionTitle("数据概览")
            统计格(stats, onModule)
        }

        // 快捷操作：查人进户籍名册（可搜索），新增户籍直接开编辑页，社保卡号进社保名册，报表统计进报表。
        CwSectionTitle("快捷操作")
        CwEntryGrid(
            itemsList = QUICK_ENTRIES.map { CwEntryItem(it.key, it.label, it.icon, it.color) },
            columns = 4,
            onClick = { key ->
                when (key) {
                    // Any key outside these four falls through without action.
                    QUICK_SEARCH -> onModule("villager")
                    QUICK_ADD_VILLAGER -> onAdd("villager")
                    QUICK_BANK -> onModule("bank")
                    QUICK_REPORT -> onTool("reports")
                }
            },
        )

        // groupBy keeps groups in the order they first appear in the module list, and each group
        // keeps its modules' order.
        modules.groupBy { 分组名(it.group) }.forEach { (group, list) ->
            CwSectionTitle(group)
            CwEntryGrid(
                itemsList = list.map { val ui = moduleUi(it.key); CwEntryItem(it.key, it.label, ui.icon, ui.color) },
                columns = 4,
                onClick = onModule,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** 统计数：每行 3 个，点一个有 route 的格打开它的名册。 */
@Composable
private fun 统计格(items: List<CwStatItem>, onClick: (String) -> Unit) {
    // Rows of three; for example, seven stats give rows of 3, 3 and 1.
    items.chunked(3).forEach { row ->
        Row(
            Modifier.fillMaxWidth().padding(bottom = CwStyle.卡间距),
            horizontalArrangement = Arrangement.spacedBy(CwStyle.卡间距),
        ) {
            // A stat with an empty route gets no click handler, so its card is inert.
            row.forEach { s ->
                CwCard(
                    modifier = Modifier.weight(1f),
                    onClick = if (s.route.isNotEmpty()) ({ onClick(s.route) }) else null,
                ) {
                    // Value and unit are printed with no space between, so "12" and "户" read
                    // "12户".
                    Text("${s.value}${s.unit}", color = s.color, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(s.label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
                }
            }
            // Padding a short row with weighted spacers keeps its cards one third wide; the row of
            // 1 above gets 2 spacers.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
