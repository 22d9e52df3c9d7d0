/*
 * Pairs a value with its display text; absent keys decode to empty strings.
 */
package com.drabevio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DictOption(
    val value: String = "",
    val text: String = ""
)
