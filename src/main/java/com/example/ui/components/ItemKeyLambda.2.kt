/*
 * Turns a per-item key function into one that takes an index into a fixed list.
 */
package com.example.ui.components

private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
