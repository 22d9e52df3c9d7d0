package com.drabevio.app.ui

// Looks up the key of the item at the given index.
class ItemsDefault2(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // index must lie within items; key receives the item, not the index.
        return this.key.invoke(this.items.get(index))
    }
}
