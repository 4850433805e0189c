/*
 * Maps an index to the content type of that list element.
 */
package com.example.ui.screens

class ListItemsContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return this.contentType(this.items[index]) }
}
