/*
 * Turns a per-item key function into an index-based one by reading items[index] first; an
 * out-of-range index throws.
 */
package com.example.ui.screens

private class ItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key.invoke(item)
    }
}
