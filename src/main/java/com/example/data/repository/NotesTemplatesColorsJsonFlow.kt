/*
 * Adapts upstream preferences into a flow of colors JSON strings. Each collect call creates a new
 * NotesTemplatesColorsJsonCollector around the downstream collector.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every upstream preferences value to the notes templates colors JSON.
 */
public class NotesTemplatesColorsJsonFlow(private val thisUnsafeTransform: Flow<Any?>, private val repository: UserPreferencesRepository) : Flow<String> {
	public override suspend fun collect(collector: FlowCollector<String>) {
		thisUnsafeTransform.collect(NotesTemplatesColorsJsonCollector<Any?>(collector, repository))
	}
}
