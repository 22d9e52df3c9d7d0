/*
 * Renders the save label text, which reads "保存中…" while the shared saving state is true and "保存"
 * otherwise.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.SaveLabel(saving: MutableState<Boolean>) {
    Text(if (saving.value) "保存中…" else "保存")
}
