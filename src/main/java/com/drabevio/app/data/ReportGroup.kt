/*
 * Serializable titled list of ReportItem entries; missing fields decode to empty defaults.
 */
package com.drabevio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReportGroup(
    val title: String = "",
    val items: List<ReportItem> = emptyList(),
)
