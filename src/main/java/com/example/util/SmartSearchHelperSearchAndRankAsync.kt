/*
 * Moves SmartSearchHelper.searchAndRank onto Dispatchers.Default, a pool sized for CPU work, and
 * passes all five arguments through unchanged. The caller suspends until the ranked list is
 * returned.
 */
package com.example.util

import com.example.data.model.CallerEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend internal fun SmartSearchHelper.searchAndRankAsync(
        callers: List<CallerEntity>,
        query: String,
        frequencyMap: Map<String, Int>,
        recencyMap: Map<String, Long>,
        overlayCallers: List<CallerEntity>
    ): List<CallerEntity> = withContext(Dispatchers.Default) {
        // Ranking runs off the calling thread
        SmartSearchHelper.searchAndRank(callers, query, frequencyMap, recencyMap, overlayCallers)
    }
