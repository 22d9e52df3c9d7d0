package com.drabevio.app.ui

import com.drabevio.app.data.PhotoItem

/**
 * Adapts a per-photo key function to the index-based form lazy lists take.
 */
private class ItemKeyAt(
    private val key: (PhotoItem) -> Any?,
    private val items: List<PhotoItem>,
) : (Int) -> Any? {
    /**
     * The index must be within the items list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
