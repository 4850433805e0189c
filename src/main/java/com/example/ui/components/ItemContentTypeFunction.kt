/*
 * Adapts an item-to-content-type lambda to an index; the index must be within items.
 */
package com.example.ui.components

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
