/*
 * Maps a list index to its tag's key; invalid indices throw.
 */
package com.example.ui.components

class TagFilterItemKey(
    private val key: (Any?) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
