package com.drabevio.app.ui

// Gives no content type for any item.
object SitesScreenDefaultKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means this can only ever yield null.
     */
    override fun invoke(p0: Any?): Nothing? {
        return null
    }
}
