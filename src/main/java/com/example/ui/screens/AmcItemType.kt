/*
 * Supplies the per-index content type for the client list.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class AmcItemType(
    private val items: List<BusinessContactEntity>,
) : (Int) -> Any? {
    // All items share a single (null) content type.
    override fun invoke(i: Int): Any? {
        // Indexing items throws for an index outside the list before null is returned.
        items[i]
        return null
    }
}
