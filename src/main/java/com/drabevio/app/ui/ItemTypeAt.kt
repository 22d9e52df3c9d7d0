/*
 * Adapts a per-photo content-type function to an index lookup over items.
 */
package com.drabevio.app.ui

import com.drabevio.app.data.PhotoItem

internal class ItemTypeAt(
    private val contentType: (PhotoItem) -> Any?,
    private val items: List<PhotoItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
