/*
 * Emits true for each string that has a non-whitespace character, and false for empty or
 * whitespace-only strings.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

internal class WhoCallerViewModelIsSearchingCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        downstream.emit(value.trim().isNotEmpty())
    }
}
