/*
 * Turns a per-item content-type function into one that takes a list index. An index outside the
 * list throws.
 */
package com.example.ui.components

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
