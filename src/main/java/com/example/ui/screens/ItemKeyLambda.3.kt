/*
 * Adapts an (index, item) key function to index-only by reading items[i].
 */
package com.example.ui.screens

class ItemKeyLambda(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(i, items[i])
    }
}
