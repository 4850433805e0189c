/*
 * Exposes the SMTP sender-email setting as a String stream by wrapping each downstream collector
 * in a SmtpFromEmailCollector, which maps every upstream Preferences snapshot.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class SmtpFromEmailFlow(private val thisUnsafeTransform: Flow<Preferences>, private val repository: UserPreferencesRepository) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>): Unit = thisUnsafeTransform.collect(SmtpFromEmailCollector(collector, repository))
}
