/*
 * Click callback that writes its row into the shared editing state, replacing any row held before.
 */
package com.drabevio.app.ui

import androidx.compose.runtime.MutableState
import com.drabevio.app.data.SiteRow

internal class SiteEditClick(private val row: SiteRow, private val editing: MutableState<SiteRow?>) : () -> Unit {
    override fun invoke() { editing.value = row }
}
