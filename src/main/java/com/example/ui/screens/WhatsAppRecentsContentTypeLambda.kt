/*
 * Adapts a per-item content-type function to an index-based lookup for recent WhatsApp rows,
 * reading items[index].
 */
package com.example.ui.screens

/** `contentType` lookup for recent rows by index. */
class WhatsAppRecentsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<WhatsAppDirectRecentItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
