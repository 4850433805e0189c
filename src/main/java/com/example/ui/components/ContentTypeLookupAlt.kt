/*
 * Looks up the item at an index and returns its computed content type.
 */
package com.example.ui.components

internal class ContentTypeLookupAlt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
