/*
 * Holds a text label with a vector icon, compared by value as a data class.
 */
package com.drabevio.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class 页签(val label: String, val icon: ImageVector)
