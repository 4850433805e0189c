/*
 * Reduces each aggregate list to its most-called canonical number keys and emits them as a set.
 * The set keeps the sorted order, so its first element has the highest total.
 */
package com.example.ui

import com.example.data.dao.CallLogPersonAggregate
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.flow.FlowCollector

internal class WhoCallerViewModelFrequentKeysCollector(
    private val downstream: FlowCollector<LinkedHashSet<String>>
) : FlowCollector<List<CallLogPersonAggregate>> {

    override suspend fun emit(value: List<CallLogPersonAggregate>) {
        val countByNorm = HashMap<String, Int>(value.size)
        for (agg in value) {
            val norm = PhoneNumberNormalizer.canonicalKey(agg.phone)
            if (norm.isNotBlank()) {
                // Rows that share a canonical key add their counts, so counts 3 and 4 give 7. Rows
                // with a blank key are skipped.
                countByNorm[norm] = (countByNorm[norm] ?: 0) + agg.callCount
            }
        }
        // Top 20 keys by total call count, ties broken by key.
        downstream.emit(
            countByNorm.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
                .take(20)
                .map { it.key }
                .toCollection(LinkedHashSet<String>())
        )
    }
}
