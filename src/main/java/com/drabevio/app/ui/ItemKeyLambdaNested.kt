/*
 * Index-based key adapter: looks up items[index] and applies key to it.
 */
package com.drabevio.app.ui

internal class ItemKeyLambdaNested(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
