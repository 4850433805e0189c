/*
 * Maps a search-result slot to its lazy-list key by calling keySelector with both.
 */
package com.example.ui.screens

class SearchResultKey(
    private val items: List<DialerSearchResult>,
    private val keySelector: (Int, DialerSearchResult) -> Any,
) : (Int) -> Any {
    override fun invoke(slot: Int): Any = keySelector(slot, items[slot])
}
