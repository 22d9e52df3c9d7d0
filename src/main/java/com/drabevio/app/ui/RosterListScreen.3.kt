package com.drabevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.FilterMeta

// Picker dialog that lists the choices of a filter and marks the current one.
@Composable
private fun OptionFilterDialog(
    meta: FilterMeta,
    current: String,
    canUnlimited: Boolean = true,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Picking a row only calls onPick and never onDismiss, so the dialog stays up until the caller
    // stops showing it. The only button is the cancel action.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择${meta.label}", fontSize = 17.sp) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // The unlimited row passes an empty string to onPick. When canUnlimited is false
                // there is no way to clear the choice from here.
                if (canUnlimited) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick("") }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "（不限）", modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp,
                        )
                        // isBlank, not equality, so a whitespace-only current also marks the
                        // unlimited row. An option whose value is blank would be checked too.
                        if (current.isBlank()) Text(
                            "✓", color = MaterialTheme.colorScheme.primary, fontSize = 15.sp,
                        )
                    }
                }
                // Options keep their list order, below the unlimited row.
                meta.options.forEach { opt ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(opt.value) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) takes the spare width and pushes the check mark to the right
                        // edge.
                        Text(
                            opt.text,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 15.sp,
                        )
                        // This is an exact match. If current matches no option and is not blank,
                        // no row shows a check. Duplicate values check several rows.
                        if (current == opt.value) Text(
                            "✓",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 15.sp,
                        )
                    }
                }
            }
        },
    )
}

@Composable
private fun EmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("没有找到匹配的机组", color = Color(0xFF888888), fontSize = 14.sp)
    }
}

@Composable
private fun ErrorState(msg: String?, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null message falls back to the generic load-failure text.
        Text(msg ?: "加载失败", color = Color.Red, fontSize = 14.sp)
        Spacer(Modifier.size(10.dp))
        Button(onClick = onRetry, shape = RoundedCornerShape(6.dp), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.White)) {
            Text("重试", fontSize = 14.sp)
        }
    }
}
