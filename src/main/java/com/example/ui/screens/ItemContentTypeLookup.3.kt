/*
 * Adapts a per-item content-type function to a per-index one by reading the item from items first.
 */
package com.example.ui.screens

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
