/*
 * Builds the content of one lazy list item by looking up the row at the given index and wrapping
 * it in edit, toggle and delete callbacks before handing them to 分站卡. The edit and delete
 * callbacks only write the row into state owned by the caller.
 */
package com.drabevio.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.SiteRow
import kotlinx.coroutines.CoroutineScope

class SitesScreenItemContent(
    private val items: List<SiteRow>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val context: Context,
    private val editing: MutableState<SiteRow?>,
    private val reload: MutableState<Int>,
    private val pendingDelete: MutableState<SiteRow?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val row = items[index]
        // Callbacks are remembered against their keys, so a recomposition with an equal row reuses
        // the same instances rather than building new ones.
        val onEdit = remember(row) { SiteEditClick(row, editing) }
        val onToggle = remember(scope, vm, context, row) { SiteToggleClick(row, scope, vm, context, reload) }
        val onDelete = remember(row) { SiteDeleteClick(row, pendingDelete) }
        分站卡(row, onEdit, onToggle, onDelete)
    }
}
