/*
 * Adapts an item-based content-type function to index-based lookup, reading the item at each index
 * from items.
 */
package com.example.ui.screens

import com.example.util.NearbyPhone

class LiveSearchContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<NearbyPhone>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
