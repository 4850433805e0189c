/*
 * Exposes the rate-and-review actions flag as a Boolean flow. Each collect starts its own upstream
 * Preferences collection through ShowRateReviewActionsEnabledCollector.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShowRateReviewActionsEnabledFlow(
    private val flow: Flow<Preferences>,
    private val repository: UserPreferencesRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ShowRateReviewActionsEnabledCollector(collector, repository))
    }
}
