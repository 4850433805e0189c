/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package com.example.ui.components

private class ManageNotesContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
