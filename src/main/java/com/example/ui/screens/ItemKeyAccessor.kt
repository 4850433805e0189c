/*
 * Adapts an item-to-key function into a key lookup by list index.
 */
package com.example.ui.screens

internal class ItemKeyAccessor(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
