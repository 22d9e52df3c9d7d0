package com.drabevio.app.ui

// Gives no content type for any item.
object SitesScreenNoContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means this can only ever yield null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
