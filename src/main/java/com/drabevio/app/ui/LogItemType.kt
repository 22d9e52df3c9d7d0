package com.drabevio.app.ui

import com.drabevio.app.data.LogItem

private class LogItemType(private val items: List<LogItem>) : (Int) -> Any? {
    // All entries share the same (null) content type
    override fun invoke(i: Int): Any? {
        // The lookup still throws for an index outside items before returning null.
        items[i]
        return null
    }
}
