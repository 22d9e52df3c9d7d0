/*
 * Shows the save button's text, swapping to "保存中…" while 保存中State is true. The state is read in
 * composition, so the label updates when it changes.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class SaveButtonLabel(
    private val 保存中State: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(reference: RowScope) {
        Text(
            if (保存中State.value) "保存中…" else "保存",
            fontSize = 16.sp
        )
    }
}
