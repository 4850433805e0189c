/*
 * Maps a list index to the key of the item there.
 */
package com.example.ui.components

internal class ItemKeyLookup(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
