package com.drabevio.app.ui

// Looks up the key of the item at the given index.
class ItemsKeyAdapter(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        // index must lie within items; key receives the item, not the index.
        return key(items[index])
    }
}
