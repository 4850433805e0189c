/*
 * Adapts a two-argument key function to the index-only form a lazy list expects by first looking
 * up the item at that index.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

/** Maps an index of the lazy delivery list to the key of its item. */
internal class ItemsIndexedKeyLambda(
    private val key: (Int, BusinessContactEntity) -> Any,
    private val items: List<BusinessContactEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items.get(index))
    }
}
