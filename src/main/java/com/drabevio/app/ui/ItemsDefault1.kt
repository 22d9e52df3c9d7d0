package com.drabevio.app.ui

// Default content type of a list item: none.
object ItemsDefault1 : Function1<Any?, Nothing?> {
    /**
     * Null puts every item under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
