/*
 * Builds dialer suggestions by passing the trimmed query, call counts, recent call dates and
 * recent calls to SmartSearchHelper, keeping at most fifteen ranked results.
 */
package com.example.ui

import com.example.data.model.CallerEntity
import com.example.util.SmartSearchHelper

private class T9DialerMatcher {
    operator fun invoke(
        allContacts: List<CallerEntity>,
        query: String,
        callCountMap: Map<String, Int>,
        recentCallDateMap: Map<String, Long>,
        recentCalls: List<CallerEntity>
    ): List<CallerEntity> {
        val trimmed = query.trim()
        // Whitespace-only queries return nothing without ranking.
        if (trimmed.isBlank()) return emptyList()
        return SmartSearchHelper.searchAndRank(
            allContacts,
            trimmed,
            callCountMap,
            recentCallDateMap,
            recentCalls
        ).take(15) // Limit T9 suggestions to 15
    }
}
