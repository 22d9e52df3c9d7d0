/*
 * Click callback that marks its row for deletion by writing it into the shared pending-delete
 * state.
 */
package com.drabevio.app.ui

import androidx.compose.runtime.MutableState
import com.drabevio.app.data.SiteRow

internal class SiteDeleteClick(private val row: SiteRow, private val pendingDelete: MutableState<SiteRow?>) : () -> Unit {
    override fun invoke() { pendingDelete.value = row }
}
