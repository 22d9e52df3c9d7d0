package com.drabevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.ModuleMeta
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

// Passes the captured screen state on together with the Boolean result.
class DetailScreenLambda0(
    val context: Context,
    val snack: MutableState<String?>,
    val scope: CoroutineScope,
    val confirmDelete: MutableState<Boolean>,
    val history: MutableState<List<JsonElement>?>,
    val vm: AppViewModel,
    val module: String,
    val id: Int,
    val name: MutableState<String>,
    val meta: MutableState<ModuleMeta?>,
) : Function1<Boolean, Unit> {
    /**
     * Passes the MutableState holders themselves rather than their values, so onBooleanResult can
     * read and write current screen state; the Boolean goes last.
     */
    override fun invoke(ok: Boolean) {
        onBooleanResult(context, snack, scope, confirmDelete, history, vm, module, id, name, meta, ok)
    }
}
