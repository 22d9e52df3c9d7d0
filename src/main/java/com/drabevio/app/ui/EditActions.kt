/*
 * Shows an edit button and, only when deletion is allowed, a delete button that merely sets a
 * caller-owned flag instead of deleting.
 */
package com.drabevio.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun EditActions(onEdit: () -> Unit, canDelete: Boolean, showDelete: MutableState<Boolean>) {
    IconButton(onClick = onEdit) {
        Icon(Icons.Default.Edit, "编辑")
    }
    if (canDelete) {
        // The button never deletes anything itself; deleting depends on whatever code watches this
        // flag.
        IconButton(onClick = { showDelete.value = true }) {
            Icon(Icons.Default.Delete, "删除")
        }
    }
}
