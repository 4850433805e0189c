/*
 * Wraps an upstream preferences flow so each collection runs through a new
 * NotesTemplatesCollector. That collector delivers the parsed template order list to the
 * downstream collector.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every upstream preferences value to the ordered list of notes templates.
 */
public class NotesTemplatesFlow(private val thisUnsafeTransform: Flow<Any?>, private val repository: UserPreferencesRepository) : Flow<List<String>> {
	public override suspend fun collect(collector: FlowCollector<List<String>>) {
		thisUnsafeTransform.collect(NotesTemplatesCollector<Any?>(collector, repository))
	}
}
