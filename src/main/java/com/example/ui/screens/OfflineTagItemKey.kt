/*
 * Adapts a per-item key function into one indexed by position in items.
 */
package com.example.ui.screens

class OfflineTagItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
