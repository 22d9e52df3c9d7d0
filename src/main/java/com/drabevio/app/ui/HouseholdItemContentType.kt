/*
 * Turns a per-item content-type function into an index lookup, so index 2 gives
 * contentType(items[2]).
 */
package com.drabevio.app.ui

internal class HouseholdItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
