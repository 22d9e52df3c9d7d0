package com.drabevio.app.ui

/**
 * Adapts a per-item key function (a field's or a photo's) to the index-based form lazy lists take.
 * Returns the key of the item at index, which must be within items.
 */
class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
        override fun invoke(index: Int) = key(items[index])
    }
