/*
 * Lets index-based lazy list APIs reuse a key function written for items.
 */
package com.example.ui.screens

// Maps an item index to the key of the item at that index.
class WhatsAppDirectItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
