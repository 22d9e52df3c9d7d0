/*
 * Log summary holding LogCount lists per module and per action, with total and today figures.
 */
package com.drabevio.app.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode as empty lists or zero.
 */
@Serializable
data class LogStat(
    val modules: List<LogCount> = emptyList(),
    val actions: List<LogCount> = emptyList(),
    val total: Int = 0,
    val today: Int = 0
)
