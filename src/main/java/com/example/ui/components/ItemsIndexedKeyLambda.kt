/*
 * Lets a two-argument key function serve where only an index is given, by looking up that item.
 */
package com.example.ui.components

/** Maps an index to the key computed for the item at that position. */
private class ItemsIndexedKeyLambda(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(i, items[i])
}
