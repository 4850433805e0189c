/*
 * Sits between a caller list flow and its collector, collapsing callers that share a canonical
 * phone key into one entry before forwarding the list. Keys keep first-seen order, and the raw
 * phone is used when canonicalKey is empty.
 */
package com.example.data.repository

import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import kotlinx.coroutines.flow.FlowCollector

internal class CallerMergeCollector(
    private val downstream: FlowCollector<List<CallerEntity>>,
) : FlowCollector<List<CallerEntity>> {

    override suspend fun emit(value: List<CallerEntity>) {
        val byPhone = LinkedHashMap<String, CallerEntity>()
        for (caller in value) {
            val key = ContactKeyRules.canonicalKey(caller.phone).ifEmpty { caller.phone }
            val existing = byPhone[key]
            if (existing == null) {
                byPhone[key] = caller

            } else {
                // Prefer the row that has a real name.
                val winner = when {
                    // A later row replaces the kept one only if its name is non-blank, lacks a
                    // leading "+" and is not "Unknown", so the last real name wins.
                    caller.name.isBlank() || caller.name.startsWith("+") || caller.name.equals("Unknown", true) ->
                        existing
                    else -> caller
                }
                byPhone[key] = winner
            }
        }
        downstream.emit(byPhone.values.toList())
    }
}
