/*
 * Another content-type function returning null for any item, including null.
 */
package com.drabevio.app.ui

internal object NullContentTypeNested : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
