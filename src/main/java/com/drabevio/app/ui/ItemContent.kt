/*
 * Turns each index of the field list into one input row and routes its events into shared state.
 * Edits go to the value map and clear the error text, and id_card edits also go to 身份证标记. Taps on
 * option or date fields put that field into 选选项 or 选日期.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.drabevio.app.data.FieldMeta

class ItemContent(private val items: List<FieldMeta>, private val 值: SnapshotStateMap<String, String>, private val errorState: MutableState<String>, private val 身份证标记: MutableState<String>, private val 选选项: MutableState<FieldMeta?>, private val 选日期: MutableState<FieldMeta?>) {
    @Composable fun LazyItemScope.Content(index: Int) {
            val m = items[index]
            // Handlers are remembered per field, so each row keeps one instance across
            // recompositions; a field with no stored value shows an empty string.
            FieldInput(m, 值[m.field] ?: "", remember(m) { FieldChangeHandler(值, m, errorState, 身份证标记) }, remember(m) { OptionPickHandler(m, 选选项) }, remember(m) { DatePickHandler(m, 选日期) })
        }
}

/** 输入框改了值：记下、清掉错误提示，身份证框再交给号码推算 */
class FieldChangeHandler(
    private val 值: SnapshotStateMap<String, String>,
    private val m: FieldMeta,
    private val errorState: MutableState<String>,
    private val 身份证标记: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        值[m.field] = it
        errorState.value = ""
        // The match is on the exact field name.
        if (m.field == "id_card") 身份证标记.value = it
    }
}

/** 点了选项框：弹出这个字段的选择 */
class OptionPickHandler(private val m: FieldMeta, private val 选选项: MutableState<FieldMeta?>) : () -> Unit {
    override fun invoke() { 选选项.value = m }
}

/** 点了日期框：弹出这个字段的日历 */
class DatePickHandler(private val m: FieldMeta, private val 选日期: MutableState<FieldMeta?>) : () -> Unit {
    override fun invoke() { 选日期.value = m }
}
