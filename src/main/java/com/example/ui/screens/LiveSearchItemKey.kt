/*
 * Adapts an item-based key function to index-based lookup by reading the item at each index.
 */
package com.example.ui.screens

import com.example.util.NearbyPhone

class LiveSearchItemKey(
    private val key: Function1<Any, Any?>,
    private val items: List<NearbyPhone>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
