/*
 * Turns a per-item key function into an index-based key lookup.
 */
package com.drabevio.app.ui

internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
