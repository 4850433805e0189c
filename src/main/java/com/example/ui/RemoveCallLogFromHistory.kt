/*
 * Removes a single call log entry from phone history by passing it straight to the view model.
 */
package com.example.ui

import com.example.data.model.CallLogEntity

@Suppress("unused", "RedundantSuspendModifier")
internal suspend fun removeCallLogFromHistory(model: WhoCallerViewModel, log: CallLogEntity) {
    model.removeOneCallFromPhoneHistory(log)
}
