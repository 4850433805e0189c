/*
 * Reads the item at the index, so an out-of-range index throws, then always returns null, giving
 * every row the same content type.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

/** Default content type of the lazy delivery list: none. */
internal class ItemsIndexedContentTypeLambda(
    private val items: List<BusinessContactEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
