/*
 * Renders one household member: a header with name, optional relation badge and photo count, then
 * a horizontal strip of photo cells when photos exist. Each cell comes from PhotoItemContent,
 * which gets the whole list, the model, the member and the shared state holder.
 */
package com.drabevio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabevio.app.data.AppViewModel
import com.drabevio.app.data.PhotoAlbumPerson
import com.drabevio.app.data.PhotoItem

@Composable
fun HouseholdPersonContent(
    person: PhotoAlbumPerson,
    model: AppViewModel,
    state: MutableState<Pair<List<PhotoItem>, Int>?>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = person.name.ifBlank { "（未填姓名）" },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
            // The badge appears for any non-blank relation other than exactly 户主; a padded value
            // such as " 户主" still shows one.
            if (person.relation.isNotBlank() && person.relation != "户主") {
                Spacer(Modifier.padding(start = 5.dp))
                CwBadge(person.relation, MaterialTheme.colorScheme.primary)
            }
            // Takes the leftover width, pushing the count label to the row's end.
            Spacer(Modifier.weight(1f))
            // Uses count rather than photos.size: count 3 shows "3 张" in primary colour; 0 or
            // below shows 暂无照片 muted.
            Text(
                text = if (person.count > 0) "${person.count} 张" else "暂无照片",
                color = if (person.count > 0) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
        if (person.photos.isNotEmpty()) {
            Spacer(Modifier.height(9.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val photos = person.photos
                // photoKey() values must be unique within the row, as Compose throws on duplicate
                // keys; the built lambda runs with this item scope and index.
                items(
                    count = photos.size,
                    key = { index -> photos[index].photoKey() },
                    itemContent = { index -> PhotoItemContent(photos, model, person, state)(this, index) }
                )
            }
        }
    }
}
