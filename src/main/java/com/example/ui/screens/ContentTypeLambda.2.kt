/*
 * Returns the content type of the item at a list index; an index outside the list throws.
 */
package com.example.ui.screens

@PublishedApi
internal class ContentTypeLambda<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
