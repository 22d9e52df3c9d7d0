package com.drabevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Add button of the roster list screen: a rounded pill with an add icon and label.
 */
@Composable
fun TopAddButton(onClick: () -> Unit) {
    // Modifier order matters: the end padding sits outside the pill, and the inner padding comes
    // after clickable, so the whole pill is the touch target.
    Row(
        modifier = Modifier
            .padding(end = 6.dp)
            .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(17.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description is enough here because the label text already names the action.
        Icon(Icons.Filled.Add, null, Modifier.size(17.dp), tint = Color.White)
        // A start padding of 3.dp gives this spacer a 3.dp width between icon and label.
        Spacer(Modifier.padding(start = 3.dp))
        Text("新增", color = Color.White, fontSize = 13.sp)
    }
}

/**
 * Round pager button; it is only clickable and highlighted while [selected] is true.
 */
@Composable
private fun PagerFab(
    vector: ImageVector,
    contentDescription: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val background = when {
        selected -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    // The shadow is applied before the circular background so it is drawn around the circle rather
    // than a square.
    Box(
        modifier = Modifier
            .size(48.dp)
            .shadow(if (selected) 4.dp else 1.dp, CircleShape)
            .background(background, CircleShape)
            .clickable(enabled = selected, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            vector,
            contentDescription,
            modifier = Modifier.size(28.dp),
            tint = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
