/*
 * Exposes upstream preferences as a flow of hidden tag sets. Every collect call subscribes
 * upstream again, so each collector gets its own mapping chain.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every upstream preferences value to the set of hidden tags.
 */
public class HiddenTagsSetFlow(private val thisUnsafeTransform: Flow<Any?>, private val repository: UserPreferencesRepository) : Flow<Set<String>> {
	public override suspend fun collect(collector: FlowCollector<Set<String>>) {
		thisUnsafeTransform.collect(HiddenTagsSetCollector<Any?>(collector, repository))
	}
}
