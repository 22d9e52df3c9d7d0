/*
 * Draws the log row for each lazy-list index, and under the row whose index is the last position
 * of the shared list state it adds a centered footer. The footer reads the finished flag to choose
 * between an end-of-list marker and a loading-more message. The row comes from the items snapshot,
 * while the footer check reads list and finished through their MutableState values.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.LogItem

private class LogItemContent(
    private val items: List<LogItem>,
    private val list: MutableState<List<LogItem>>,
    private val finished: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        LogRow(item)
        // Footer below the last loaded entry
        if (i == currentList(list).size - 1) {
            // With 20 entries in list, only the row at index 19 gets this box.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // Because finished is read during composition, the text changes from loading to
                // the end marker once the flag turns true.
                Text(
                    if (isFinished(finished)) "— 已经到底了 —" else "正在加载更多…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Reading value inside composition makes the footer check follow list updates.
 */
private fun currentList(state: MutableState<List<LogItem>>): List<LogItem> = state.value
private fun isFinished(state: MutableState<Boolean>): Boolean = state.value
