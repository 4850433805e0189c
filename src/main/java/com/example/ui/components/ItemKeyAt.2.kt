/*
 * Turns a per-item key function into an index-based one by reading the item from the list first.
 */
package com.example.ui.components

/**
 * Key provider for list items that extracts the key by index.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
