/*
 * Serializable description of one summary value; every property has a default, so input lacking a
 * field still decodes.
 */
package com.drabevio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SummarySpec(
    val key: String = "",
    val label: String = "",
    val unit: String = "",
    val decimals: Int = 0,
)
