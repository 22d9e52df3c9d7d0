package com.drabevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.AGE_BANDS
import com.drabevio.app.data.FilterMeta

// Age filter dialog: tapping a preset band picks it right away; the two
// fields accept digits only and are applied with the confirm button.
@Composable
private fun AgeFilterDialog(
    meta: FilterMeta, current: Map<String, String>,
    onPick: (String, String) -> Unit, onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so each field reads current only when the dialog first composes. Later
    // changes to current do not reach the fields while the dialog stays shown. A missing key
    // starts the field as "", which means that end is open.
    val fromState = remember { mutableStateOf(current[meta.paramFrom] ?: "") }
    val toState = remember { mutableStateOf(current[meta.paramTo] ?: "") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("按年龄筛选") },
        text = {
            Column {
                // Tapping a band sends its bounds straight to onPick. It skips the confirm button
                // and leaves both fields as they were.
                for (band in AGE_BANDS) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(band.from.toString(), band.to.toString()) }
                            .padding(vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(band.label, modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp)
                    }
                }

                Spacer(Modifier.height(6.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Every non-digit is stripped from typed or pasted input, so a sign, decimal
                    // point or space never reaches onPick. A cleared field stays "" and is passed
                    // on as it is.
                    OutlinedTextField(
                        value = fromState.value,
                        onValueChange = { fromState.value = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.width(88.dp),
                        label = { Text("从（岁）") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    Text(" 到 ",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp)
                    // This uses the same digit-only filter as the lower bound. Either field may be
                    // left empty on its own.
                    OutlinedTextField(
                        value = toState.value,
                        onValueChange = { toState.value = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.width(88.dp),
                        label = { Text("到（岁）") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text("留空表示那一头不限，例如「从 45 到（留空）」就是 45 岁以上。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onPick(fromState.value, toState.value)
            }) { Text("应用") }
        },
        dismissButton = {
            TextButton(onClick = onClear) { Text("清除") }
        },
    )
}
