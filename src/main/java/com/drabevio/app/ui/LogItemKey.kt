/*
 * Maps each list index to a key by passing the index and its entry to key.
 */
package com.drabevio.app.ui

import com.drabevio.app.data.LogItem

private class LogItemKey(
    private val key: (Int, LogItem) -> Any,
    private val items: List<LogItem>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
