/*
 * Content-type function that gives every item the same null type.
 */
package com.drabevio.app.ui

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
