/*
 * Renders the body of the bank-card screen from state holders passed in by the caller, showing a
 * loading view, a failure view or the form. The branch order gives loading priority over an error
 * message. The form reads and writes bankState, pickBankState and cardState through
 * BankCardContent, and passes the same states to 保存. Clearing here only sets confirmClearState,
 * and retrying only bumps reloadState. Acting on those flags is left to whatever code observes
 * them.
 */
package com.drabevio.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AppViewModel
import kotlinx.coroutines.CoroutineScope

/** 按状态渲染：加载 / 读档失败 / 主表单。 */
internal class BankScreenBody(
    private val loadingState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val reloadState: MutableState<Int>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val id: Int,
    private val onDone: () -> Unit,
    private val 已登记: Boolean,
    private val 姓名: String,
    private val 性别: String,
    private val 年龄: String,
    private val 身份证: String,
    private val 小组: String,
    private val 关系: String,
    private val 户主: String,
    private val bankState: MutableState<String>,
    private val pickBankState: MutableState<Boolean>,
    private val cardState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
    private val confirmClearState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Branches are tested top to bottom, so when loadingState is true and errorState holds
        // "x", only the loading view appears.
        when {
            loadingState.value -> {
                Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    CwLoading()
                }
            }
            errorState.value.isNotEmpty() -> {
                Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Retry only increments the counter, for example from 0 to 1. This class
                    // resets neither errorState nor loadingState, so the failure view stays until
                    // the caller changes them.
                    CwFail(errorState.value) { reloadState.value += 1 }
                }
            }
            else -> {
                // The vertical scroll is applied after the outer padding and full size, and the
                // horizontal page margin comes after it. The margin therefore pads the scrolling
                // content, not the viewport.
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = CwStyle.页边距),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Spacer(Modifier.height(CwStyle.页边距))
                    // The family fields are plain strings fixed at construction, so this group
                    // only displays them. The content object is built and invoked in the same
                    // expression.
                    CwGroup { BankFamilyContent(姓名, 性别, 年龄, 身份证, 小组, 关系, 户主)() }

                    CwGroup("社保卡信息") {
                        BankCardContent(bankState, pickBankState, cardState)()
                    }

                    Spacer(Modifier.height(CwStyle.卡间距))

                    // enabled depends on savingState, so a second tap is blocked only while that
                    // flag is true. The label reads the same state, so both switch together.
                    Button(
                        onClick = {
                            保存(scope, bankState, cardState, context, savingState, vm, id, onDone)
                        },
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        enabled = !savingState.value,
                    ) { SaveButtonLabel(savingState)(this) }

                    // 清空按钮仅在「已登记」时显示。
                    if (已登记) {
                        Spacer(Modifier.height(4.dp))
                        // Tapping only raises the confirmation flag; nothing is cleared from this
                        // composable.
                        TextButton(
                            onClick = { confirmClearState.value = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) { ClearButtonLabel() }
                    }

                    // Bottom space keeps the last control clear of the end of the scroll area.
                    Spacer(Modifier.height(20.dp))
                }
            }
        }
    }
}

/** 清空按钮文字：危险色，点了只弹确认框。 */
@Composable
private fun ClearButtonLabel() {
    Text("清除社保卡信息", color = CwStyle.危险色, fontSize = 15.sp)
}
