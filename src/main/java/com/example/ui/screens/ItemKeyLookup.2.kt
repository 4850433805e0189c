/*
 * Maps a list position to a key by applying key to items[idx].
 */
package com.example.ui.screens

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(idx: Int) = key(items[idx])
}
