/*
 * Draws the bank-card section of a form: a row showing the issuing bank, and a text field for the
 * social security card number. All three values live in MutableState objects owned by the caller.
 * The composable reads them during composition and writes to them from its callbacks.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BankCardContent(
    private val 银行State: MutableState<String>,
    private val 选银行State: MutableState<Boolean>,
    private val 卡号State: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        val 银行 = 银行State.value
        // A blank or whitespace-only bank name shows the placeholder instead, so "  " is displayed
        // as "请选择".
        val 银行显示 = if (银行.isBlank()) "请选择" else 银行
        // remember keeps one lambda across recompositions. It captures the state object, not its
        // value, so each tap still sets the live 选银行State to true.
        val onClick: () -> Unit = remember {
            { 选银行State.value = true }
        }
        CwGroupRow(
            title = "发卡银行",
            value = 银行显示,
            onClick = onClick
        )
        CwGroupDivider()
        Column(Modifier.padding(horizontal = CwStyle.行内横, vertical = 12.dp)) {
            Text(
                "社保卡号",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp
            )
            Spacer(Modifier.height(7.dp))
            val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii)
            val onValueChange: (String) -> Unit = remember {
                { 输入: String ->
                    // Keep only ASCII letters and digits, at most 50 characters
                    val filtered = 输入.filter { it.isLetterOrDigit() && it.code < 128 }
                    // Worked case: typing "62 2-08à" keeps "62208". The space and hyphen are
                    // dropped, and "à" is a letter but its code is 128 or more. A pasted
                    // 60-character result keeps only its first 50.
                    卡号State.value = filtered.take(50)
                }
            }
            // The field shows 卡号State rather than the raw input, so rejected characters never
            // appear on screen.
            OutlinedTextField(
                value = 卡号State.value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("请输入社保卡号") },
                keyboardOptions = keyboardOptions,
                singleLine = true
            )
            Spacer(Modifier.height(6.dp))
            CwHint("保存在户籍档案的「社保卡银行 / 社保卡号」字段上，与户籍名册、户籍打印完全同步。")
        }
    }
}
