/*
 * Draws an account screen body from a class whose invoke composable shows a white filter header
 * above a result area. All of its state lives in MutableState holders passed in, so the caller
 * owns that state and sees every write made here. Typing writes to 待查 and keyword, chip taps write
 * 角色 or 状态, and the retry button increments reload. The result area picks the first matching
 * branch from error, loading and list. Each row is handed to adminsScreenRowContent together with
 * the shared 编辑中, 新密码, 待重置 and 待删除 holders.
 */
package com.drabevio.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AdminRow
import com.drabevio.app.data.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** 管理员页内容：渲染搜索、角色/状态筛选与账号列表。 */
internal class AdminsScreenContent(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val context: Context,
    private val 是普通管理员: Boolean,
    private val 待查: MutableState<String>,
    private val keyword: MutableState<String>,
    private val 是系统管理员: Boolean,
    private val 角色: MutableState<String>,
    private val 状态档: List<Pair<String, String>>,
    private val 状态: MutableState<String>,
    private val list: MutableState<List<AdminRow>>,
    private val error: MutableState<String>,
    private val reload: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val 编辑中: MutableState<AdminRow?>,
    private val 新密码: MutableState<String>,
    private val 待重置: MutableState<AdminRow?>,
    private val 待删除: MutableState<AdminRow?>,
) {
    /**
     * As an operator, an instance can be called like a composable function, for example
     * content(padding), with the padding applied to the outer column.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 输入与筛选区：白底
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = CwStyle.页边距, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each keystroke goes to both holders. 待查 feeds the field's own value, and keyword
                // receives the identical text straight away, since nothing here delays or trims
                // it.
                OutlinedTextField(
                    value = 待查.value,
                    onValueChange = {
                        待查.value = it
                        keyword.value = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(text = "搜索账号或备注") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // 角色、状态筛选：普通管理员不需要
                if (!是普通管理员) {
                    // 角色选项按本账号层级裁剪
                    val 角色选项 =
                        buildList {
                            // Options are built in this order. When 是系统管理员 is false, ROLE_SYSTEM
                            // is skipped, so the row has three chips instead of four.
                            add("全部")
                            if (是系统管理员) add(ROLE_SYSTEM)
                            add(ROLE_SUPER)
                            add(ROLE_NORMAL)
                        }
                    // 上次的角色被裁掉时回落到全部
                    LaunchedEffect(角色选项) {
                        // The effect runs after composition. For one frame a stale value such as
                        // ROLE_SYSTEM shows no chip as selected, and then "全部" is written and
                        // selected.
                        if (角色.value !in 角色选项) 角色.value = "全部"
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        角色选项.forEach { 项 ->
                            CwChip(
                                text = 项,
                                selected = 项 == 角色.value,
                                onClick = { 角色.value = 项 },
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Destructuring takes only the first element of each pair. That string is
                        // both the chip label and the value stored in 状态, and the second element
                        // is not read here.
                        状态档.forEach { (键) ->
                            CwChip(
                                text = 键,
                                selected = 键 == 状态.value,
                                onClick = { 状态.value = 键 },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The count is the current list size whatever the loading or error state, so it
                // can show an old count while a reload runs.
                Text(
                    text = "共 ${list.value.size} 个账号",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            when {
                // An error takes precedence, so rows already loaded are hidden while error is
                // non-empty. Retry only increments reload and does not clear error itself.
                error.value.isNotEmpty() ->
                    CwFail(
                        message = error.value,
                        onRetry = { reload.value++ },
                    )
                // The spinner appears only when there is nothing to show. During a reload with
                // rows already present, the old rows stay visible instead.
                loading.value && list.value.isEmpty() -> CwLoading()
                list.value.isEmpty() ->
                    CwEmpty(text = "没有符合条件的账号")
                else ->
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(CwStyle.页边距),
                        verticalArrangement = Arrangement.spacedBy(CwStyle.卡间距),
                    ) {
                        // No key is given, so rows are tracked by position, and removing an
                        // account shifts the item state of the rows after it.
                        items(list.value) { row ->
                            adminsScreenRowContent(
                                row,
                                scope,
                                vm,
                                context,
                                编辑中,
                                reload,
                                新密码,
                                待重置,
                                待删除,
                            )
                        }
                        // Adds 8dp after the last card, on top of the list's content padding.
                        item { Spacer(Modifier.height(8.dp)) }
                    }
            }
        }
    }
}
