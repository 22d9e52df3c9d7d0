package com.drabevio.app.ui

// Looks up the content type of the item at the given index.
class ItemsContentTypeAdapter(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // index must lie within items; contentType receives the item, not the index.
        return contentType(items[index])
    }
}
