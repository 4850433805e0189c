/*
 * Forwards each string downstream after trim(), dropping leading and trailing whitespace.
 */
package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

internal class WhoCallerViewModelTrimmedPhoneCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        downstream.emit(value.trim())
    }
}
