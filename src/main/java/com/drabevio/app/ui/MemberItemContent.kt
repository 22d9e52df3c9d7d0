package com.drabevio.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

// Row content for the household member list: one card per member, opening it on click.
internal fun MemberItemContent(
    items: List<JsonObject>,
    onOpenMember: (JsonObject) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val member = items[index]
    HouseholdMemberCard(member) { onOpenMember(member) }
}
