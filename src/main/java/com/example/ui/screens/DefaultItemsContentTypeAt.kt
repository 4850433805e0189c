/*
 * Maps a list index to the content type of the item at that position.
 */
package com.example.ui.screens

private class DefaultItemsContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
