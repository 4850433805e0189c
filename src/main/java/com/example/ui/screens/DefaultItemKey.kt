/*
 * Reading items[index] throws for an out-of-range index, although every valid index yields null.
 */
package com.example.ui.screens

/**
 * Default content type for an indexed lazy-list item: reads the item at the index and reports no content type (null).
 */
internal class DefaultItemKey(
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
