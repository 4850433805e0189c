/*
 * Maps a list position to a content type by applying contentType to items[idx].
 */
package com.example.ui.screens

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(idx: Int) = contentType(items[idx])
}
