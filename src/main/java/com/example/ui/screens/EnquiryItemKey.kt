/*
 * Adapts an item-based key function to the index-based form by reading items[index], so
 * out-of-range indexes throw.
 */
package com.example.ui.screens

internal class EnquiryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
