/*
 * Hands one acknowledge attempt to ParentalSyncService.retryWithBackoff and returns whatever
 * Result that call produces.
 */
package com.example.data.api

import kotlin.Result

// Retries the acknowledge request with the default backoff settings.
internal suspend fun acknowledgeFamilyAlarmCoroutine(
    groupCode: String,
    memberPhone: String,
    alarmId: String,
    state: ParentalSyncService.FamilyAlarmState
): Result<Unit> = ParentalSyncService.retryWithBackoff {
    acknowledgeFamilyAlarmAttempt(groupCode, memberPhone, alarmId, state)
}
