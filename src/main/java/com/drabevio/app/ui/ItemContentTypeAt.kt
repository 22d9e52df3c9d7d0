/*
 * Gives a lazy list the content type of the field at each index.
 */
package com.drabevio.app.ui

import com.drabevio.app.data.FieldMeta

class ItemContentTypeAt(private val contentType: (FieldMeta) -> Any?, private val items: List<FieldMeta>) : (Int) -> Any? {
        override fun invoke(index: Int) = contentType(items[index])
    }
