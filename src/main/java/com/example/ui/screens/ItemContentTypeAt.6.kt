/*
 * Turns a per-item content type function into an index lookup; out-of-range indexes throw.
 */
package com.example.ui.screens

private class ItemContentTypeAt(
    private val contentType: ((DriveNumberFolder?) -> Any?),
    private val items: List<DriveNumberFolder?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
