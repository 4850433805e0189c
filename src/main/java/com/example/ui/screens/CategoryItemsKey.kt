/*
 * Maps an index to the key function's result for items[index].
 */
package com.example.ui.screens

class CategoryItemsKey(private val key: Function1<Any?, Any?>, private val items: Array<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return this.key(this.items[index]) }
}
