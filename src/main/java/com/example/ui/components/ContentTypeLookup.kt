/*
 * Maps a list index to the content type computed for the item there.
 */
package com.example.ui.components

internal class ContentTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
