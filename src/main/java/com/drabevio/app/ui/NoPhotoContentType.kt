package com.drabevio.app.ui

import com.drabevio.app.data.PhotoItem

// Default content type for lazy photo items: none
internal object NoPhotoContentType : (PhotoItem) -> Any? {
    /**
     * Null gives every photo the same content type.
     */
    override fun invoke(item: PhotoItem): Any? = null
}
