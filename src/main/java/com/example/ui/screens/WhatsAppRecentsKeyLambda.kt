/*
 * Adapts a per-item key function to the lazy list's index-based lookup for recent WhatsApp rows.
 */
package com.example.ui.screens

/** `key` lookup for recent rows by index. */
class WhatsAppRecentsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<WhatsAppDirectRecentItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
