/*
 * Maps a lazy-list index to its item's key; an out-of-range index throws.
 */
package com.example.ui.screens

private class LazyItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
