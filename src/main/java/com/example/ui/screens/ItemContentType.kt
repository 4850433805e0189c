/*
 * Turns a per-item content-type function into an index-based one; unlike ItemKey, its result may
 * be null.
 */
package com.example.ui.screens

private class ItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
