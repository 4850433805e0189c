/*
 * Turns an (index, row) key function into the index-only form a lazy list calls.
 */
package com.example.ui.screens

// Item key provider for the contact book list: delegates to the caller's key function.
class ContactBookKeyFirst(
    private val key: (Int, ContactBookRow) -> Any,
    private val items: List<ContactBookRow>,
) : (Int) -> Any {
    /**
     * The row lookup runs first and throws on an out-of-range index.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
