/*
 * Turns a per-item content-type function into an index-based lookup over the given list. An index
 * outside the list throws.
 */
package com.example.ui.components

/**
 * Content type provider for list items that extracts the type by index.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
