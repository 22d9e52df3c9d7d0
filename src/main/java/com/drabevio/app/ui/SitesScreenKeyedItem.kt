/*
 * Turns a per-row key function into an index-based one by looking up items.
 */
package com.drabevio.app.ui

import com.drabevio.app.data.SiteRow

class SitesScreenKeyedItem(private val key: (Any?) -> Any, private val items: List<SiteRow>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
