package com.drabevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drabevio.app.data.LogCount

/**
 * Builds each row of the count list, where clicking a row runs SelectModuleAction with that entry
 * and 模块.
 */
private class LogCountItemContent(
    private val items: List<LogCount>,
    private val 模块: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        // Keyed on the entry, so the action is rebuilt only when the entry at this index changes.
        val onClick = remember(c) { SelectModuleAction(c, 模块) }
        日志筛选块(c.label, logsScreenModule(模块), onClick)
    }
}

/** 点模块块：把筛选换成该项的模块。 */
private class SelectModuleAction(private val c: LogCount, private val 模块: MutableState<String>) : () -> Unit {
    override fun invoke() { 模块.value = c.label }
}

private fun logsScreenModule(state: MutableState<String>): String = state.value
