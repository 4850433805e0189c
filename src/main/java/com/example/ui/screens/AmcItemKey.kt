/*
 * Adapts an index-and-client key function to an index-only one by looking up the client in items.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class AmcItemKey(
    private val key: (Int, BusinessContactEntity) -> Any,
    private val items: List<BusinessContactEntity>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
