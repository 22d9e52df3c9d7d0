/*
 * Key selector for lazy photo lists that returns the photo's id.
 */
package com.drabevio.app.ui

import com.drabevio.app.data.PhotoItem

internal object PhotoIdKey : (PhotoItem) -> Any {
    override fun invoke(it: PhotoItem): Any = it.id
}
