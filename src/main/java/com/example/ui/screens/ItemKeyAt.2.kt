/*
 * Adapts a per-item key function to an index lookup; an index outside items throws.
 */
package com.example.ui.screens

/** Resolves the key of the list item at an index. */
private class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
