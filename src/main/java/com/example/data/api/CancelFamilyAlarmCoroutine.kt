/*
 * Wraps cancelFamilyAlarmCoroutine's single attempt in ParentalSyncService.retryWithBackoff and
 * returns its Result.
 */
package com.example.data.api

import kotlin.Result

internal suspend fun cancelFamilyAlarmCoroutine(
    groupCode: String,
    memberPhone: String,
    alarmId: String
): Result<Unit> = ParentalSyncService.retryWithBackoff {
    cancelFamilyAlarmAttempt(groupCode, memberPhone, alarmId)
}
