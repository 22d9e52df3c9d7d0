/*
 * Pairs a display label with an integer from–to age range.
 */
package com.drabevio.app.data

data class AgeBand(
    val label: String,
    val from: Int,
    val to: Int
)
