/*
 * Maps an index to the content type computed for that array element.
 */
package com.example.ui.screens

class CategoryItemsContentType(private val contentType: Function1<Any?, Any?>, private val items: Array<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return this.contentType(this.items[index]) }
}
