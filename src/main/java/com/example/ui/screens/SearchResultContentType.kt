/*
 * Gives every search-result slot a null content type, after bounds-checking the index.
 */
package com.example.ui.screens

class SearchResultContentType(
    private val items: List<DialerSearchResult>,
) : (Int) -> Any? {
    override fun invoke(slot: Int): Any? {
        items[slot]
        return null
    }
}
