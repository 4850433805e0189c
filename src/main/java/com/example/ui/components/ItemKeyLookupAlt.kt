/*
 * Looks up the item at an index and returns its key.
 */
package com.example.ui.components

internal class ItemKeyLookupAlt(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
