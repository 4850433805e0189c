/*
 * Reports a family alarm as heard by sending the session's group code, the session's member phone
 * as childPhone, and the record's alarm id.
 */
package com.example.ui.screens

import com.example.data.api.ParentalSyncService
import com.example.data.model.ParentalSession

private suspend fun confirmChildFamilyAlarm(
    session: ParentalSession,
    record: ParentalSyncService.FamilyAlarmRecord,
) {
    ParentalSyncService.confirmFamilyAlarmHeard(
        groupCode = session.groupCode,
        childPhone = session.memberPhone,
        alarmId = record.alarmId,
    )
}
