/*
 * Returns a handler that launches a coroutine asking the sync service to cancel the record's alarm
 * by group code, member phone and alarm id; success is silent.
 */
package com.example.ui.screens

import com.example.data.api.ParentalSyncService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cancels [record] on the member's phone; only a failure is reported through [onNotice]. */
internal fun familyCancelAlarmAction(
    scope: CoroutineScope,
    groupCode: String,
    record: ParentalSyncService.FamilyAlarmRecord,
    onNotice: (FamilyAlarmNotice) -> Unit,
): () -> Unit = {
    scope.launch {
        // A failure notice carries the exception message, or a retry prompt when it is null, with
        // the same true flag the test action uses for failures.
        ParentalSyncService.cancelFamilyAlarm(groupCode, record.memberPhone, record.alarmId)
            .onFailure { e ->
                onNotice(
                    FamilyAlarmNotice(
                        record.memberName,
                        record.title,
                        "We couldn't take that alarm back. " + (e.message ?: "Please try again shortly."),
                        true,
                    ),
                )
            }
    }
}
