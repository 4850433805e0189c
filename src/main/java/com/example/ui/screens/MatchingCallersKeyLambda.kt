/*
 * Turns an (index, item) key function into an index-only key lookup over the given list.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

private class MatchingCallersKeyLambda(
    private val key: (Int, CallerEntity) -> Any,
    private val items: List<CallerEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
