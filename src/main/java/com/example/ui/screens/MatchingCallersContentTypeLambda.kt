/*
 * Returns a null content type for every index, though reading items[index] first still throws on
 * an out-of-range index.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

private class MatchingCallersContentTypeLambda(
    private val items: List<CallerEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // 所有条目共用同一 content type
        return null
    }
}
