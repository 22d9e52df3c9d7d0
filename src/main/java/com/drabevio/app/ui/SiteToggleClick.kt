/*
 * Click callback that passes its row, together with the coroutine scope, view model, context and
 * reload state, to 启停 each time it is invoked.
 */
package com.drabevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.SiteRow
import kotlinx.coroutines.CoroutineScope

internal class SiteToggleClick(private val row: SiteRow, private val scope: CoroutineScope, private val vm: AppViewModel, private val context: Context, private val reload: MutableState<Int>) : () -> Unit {
    override fun invoke() { 启停(scope, vm, context, reload, row) }
}
