/*
 * Turns a per-item key function into an index-based one by reading items at that index.
 */
package com.example.ui.screens

internal class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items.get(index))
}
