/*
 * Deletes a zone from the group and, on success, shows a confirmation and reloads the places. On
 * failure it shows the error's message, or a fallback when there is none.
 */
package com.example.ui

import com.example.data.api.ParentalSyncService
import com.example.data.model.ParentalSession

private suspend fun removeFamilyPlace(session: ParentalSession, zoneId: String, model: WhoCallerViewModel) {
    ParentalSyncService.deleteFamilyZone(session.groupCode, zoneId)
        .onSuccess {
            model._parentalStatusMessage.value = "\u2705 The place was removed."
            // Reloading only after the delete succeeds means the watcher and the list drop the
            // zone.
            model.refreshFamilyPlaces()
        }
        .onFailure { err ->
            model._parentalStatusMessage.value = "\u26a0\ufe0f ${err.message ?: "We couldn't remove that place just now."}"
        }
}
