/*
 * Maps a list index to the content type of its item.
 */
package com.example.ui.components

private class CentralizedNotesViewerContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
