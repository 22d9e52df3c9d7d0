package com.drabevio.app.ui

// Looks up the content type of the item at the given index.
class ItemsDefault3(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // index must lie within items; contentType receives the item, not the index.
        return this.contentType.invoke(this.items.get(index))
    }
}
