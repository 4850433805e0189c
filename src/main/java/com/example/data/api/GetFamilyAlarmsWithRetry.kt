/*
 * Runs the alarm-loading attempt on the IO dispatcher and retries it through retryWithBackoff,
 * passing the arguments through unchanged.
 */
package com.example.data.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ParentalSyncService.getFamilyAlarms(
    groupCode: String,
    memberPhone: String,
    scope: String,
): Result<List<ParentalSyncService.FamilyAlarmRecord>> = withContext(Dispatchers.IO) {
    retryWithBackoff { getFamilyAlarmsAttempt(groupCode, memberPhone, scope) }
}
