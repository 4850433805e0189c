/*
 * Turns a per-item key function into an index-based one by looking up items[index].
 */
package com.example.ui.screens

import kotlin.Pair

private class ItemKeyLookup(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any { return key(items[index]) }
}
