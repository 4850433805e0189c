/*
 * Adapts an item-to-key function to index-to-key by reading items first; an out-of-range index
 * throws IndexOutOfBoundsException.
 */
package com.example.ui.screens

// Maps an item index to the key of the item at that position.
private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
