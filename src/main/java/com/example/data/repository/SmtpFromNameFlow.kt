/*
 * Exposes the SMTP sender-name setting as a String stream by wrapping each downstream collector in
 * a SmtpFromNameCollector, which maps every upstream Preferences snapshot.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmtpFromNameFlow(private val thisUnsafeTransform: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>): Unit = thisUnsafeTransform.collect(SmtpFromNameCollector(collector, repository))
}
