/*
 * Lookup result holding string fields, a message and a blocked flag, each defaulting to empty or
 * false.
 */
package com.drabevio.app.data

data class VillagerLookup(
    val fields: Map<String, String> = emptyMap(),
    val message: String = "",
    val blocked: Boolean = false,
)
