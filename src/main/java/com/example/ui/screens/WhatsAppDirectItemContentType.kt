/*
 * Lets index-based lazy list APIs reuse an item-level content type function.
 */
package com.example.ui.screens

// Maps an item index to the content type of the item at that index.
class WhatsAppDirectItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
