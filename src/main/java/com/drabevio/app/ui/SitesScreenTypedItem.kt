/*
 * Turns a per-row content type function into an index-based one by looking up items.
 */
package com.drabevio.app.ui

import com.drabevio.app.data.SiteRow

class SitesScreenTypedItem(private val contentType: (Any?) -> Any?, private val items: List<SiteRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
