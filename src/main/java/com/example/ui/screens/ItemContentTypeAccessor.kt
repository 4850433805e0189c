/*
 * Turns a per-item content-type function into a lookup by list index, which must be in range.
 */
package com.example.ui.screens

internal class ItemContentTypeAccessor(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
