/*
 * Removes one module record through the repository, then calls back on success or publishes the
 * failure message.
 */
package com.drabevio.app.ui

import androidx.compose.runtime.MutableState
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.Outcome

internal suspend fun deleteItem(
    vm: AppViewModel,
    module: String,
    id: Int,
    onDeleted: () -> Unit,
    error: MutableState<String>
) {
    // A failure overwrites any earlier error text.
    when (val r = vm.repo.remove(module, id)) {
        is Outcome.Ok -> onDeleted()
        is Outcome.Fail -> error.value = r.message
    }
}
