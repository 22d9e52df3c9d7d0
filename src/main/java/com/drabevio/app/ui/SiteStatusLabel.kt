/*
 * Renders a site row's status text at 13sp in the CwStyle.提醒色 colour.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.drabevio.app.data.SiteRow

@Composable
private fun RowScope.StatusLabel(row: SiteRow) {
    Text(
        if (row.status == 1) "停用" else "启用",
        color = CwStyle.提醒色,
        fontSize = 13.sp,
    )
}
