/*
 * Always yields null, but the list read before it still throws for any index outside the list.
 */
package com.example.ui.components

/** Reads the item at the index and reports no content type for it. */
private class ItemsIndexedContentTypeLambda(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val consume = items[i]
        return null
    }
}
