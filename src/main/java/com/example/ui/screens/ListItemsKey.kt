/*
 * Maps an index to the key of that list element.
 */
package com.example.ui.screens

class ListItemsKey(private val key: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return this.key(this.items[index]) }
}
