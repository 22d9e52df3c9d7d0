package com.drabevio.app.ui

import com.drabevio.app.data.FieldMeta

/**
 * Returns the key of the field at index, which must be within items.
 */
class ItemKeyAt(private val key: (FieldMeta) -> Any?, private val items: List<FieldMeta>) : (Int) -> Any? {
        override fun invoke(index: Int) = key(items[index])
    }
