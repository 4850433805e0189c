/*
 * Forwards each value of a flow to a String collector.
 */
package com.example.ui.screens

import kotlinx.coroutines.flow.FlowCollector

@Suppress("UNCHECKED_CAST")
private class MarketplaceMapCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a String throws ClassCastException here.
        downstream.emit(value as String)
    }
}
