package com.drabevio.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.PhotoItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Passes the captured screen state on together with the list result.
class DetailScreenLambda1(
    val scope: CoroutineScope,
    val viewerIndex: MutableState<Int?>,
    val photos: MutableState<List<PhotoItem>>,
    val context: Context,
    val vm: AppViewModel,
    val module: String,
    val id: Int,
    val data: MutableState<JsonObject?>,
    val pendingDelete: MutableState<PhotoItem?>,
) : Function1<List<PhotoItem>, Unit> {
    /**
     * The MutableState holders are handed on as they are, not their values, and the list result
     * goes last, after the captured state.
     */
    override fun invoke(list: List<PhotoItem>) {
        onListResult(scope, viewerIndex, photos, context, vm, module, id, data, pendingDelete, list)
    }
}
