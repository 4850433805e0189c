/*
 * Adapts an upstream flow into a flow of string lists. Each collect call gives the downstream
 * collector, wrapped in a new InlinedMapCollector62, to a fresh upstream collection.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes every upstream value through [InlinedMapCollector62] before it reaches the collector.
 */
public class InlinedMapFlow62(private val thisUnsafeTransform: Flow<Any?>, private val repository: UserPreferencesRepository) : Flow<List<String>> {
	public override suspend fun collect(collector: FlowCollector<List<String>>) {
		thisUnsafeTransform.collect(InlinedMapCollector62<Any?>(collector, repository))
	}
}
