package com.drabevio.app.ui

// Default content type of a list item: none.
object NoContentType : (Any?) -> Nothing? {
    /**
     * Null puts every item under one shared content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
