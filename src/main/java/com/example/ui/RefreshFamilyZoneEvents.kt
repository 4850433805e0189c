/*
 * Loads the group's zone arrival events for the past week and publishes them on the view model. A
 * failure is only logged, so the earlier event list stays.
 */
package com.example.ui

import com.example.data.api.ParentalSyncService
import com.example.data.model.ParentalSession
import com.example.util.SafeLog

private suspend fun refreshFamilyZoneEvents(session: ParentalSession, model: WhoCallerViewModel) {
    // Events of the last seven days
    val sinceMillis = System.currentTimeMillis() - 604_800_000L
    ParentalSyncService.getFamilyZoneEvents(session.groupCode, sinceMillis)
        .onSuccess { events ->
            model._familyZoneEvents.value = events
        }
        .onFailure {
            SafeLog.w("WhoCallerViewModel", "The arrival times could not be loaded just now")
        }
}
