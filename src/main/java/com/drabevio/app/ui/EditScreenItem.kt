/*
 * Draws the last item of an edit form inside a lazy list: the current error text, a full-width
 * save button and, for a new entry, a hint line. On click the button passes the value map, the
 * meta, error and saving states and the ids to 保存. It reads 保存中 to disable itself and to swap its
 * label for a spinner.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.ModuleMeta
import kotlinx.coroutines.CoroutineScope

/** 表单末尾：错误提示、保存按钮，新增时再显示一行提示。 */
@Composable
internal fun LazyItemScope.Content(
    scope: CoroutineScope, id: Int, vm: AppViewModel, module: String, onDone: (Int) -> Unit, 是新增: Boolean,
    errorState: MutableState<String>, 保存中: MutableState<Boolean>, 值: SnapshotStateMap<String, String>,
    metaState: MutableState<ModuleMeta?>,
) {

        // An empty string means there is no error, so the row is left out rather than drawn blank.
        if (errorState.value.isNotEmpty()) {
            Text(errorState.value, color = MaterialTheme.colorScheme.error, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 4.dp))
        }
        Spacer(Modifier.height(8.dp))
        /** 保存中按钮禁用 */
        val saving = 保存中.value
        // The click lambda is remembered only on scope, id, vm, module, onDone and 是新增. The state
        // holders are not keys, so the lambda keeps the holders it first captured until one of
        // those keys changes.
        Button(onClick = remember(scope, id, vm, module, onDone, 是新增) {
            { 保存(值, scope, metaState, errorState, 保存中, id, vm, module, onDone, 是新增) }
        }, enabled = !saving, modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)) {
            if (saving) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                Spacer(Modifier.padding(start = 8.dp)); Text("正在保存…", fontSize = 16.sp)
            } else Text("保 存", fontSize = 16.sp)
        }
        // The hint appears only when adding, because it describes what happens after the first
        // save.
        if (是新增) {
            Spacer(Modifier.height(8.dp))
            Text(
                "保存后会直接进入这个人的详情页，可以马上拍照留档。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
}
