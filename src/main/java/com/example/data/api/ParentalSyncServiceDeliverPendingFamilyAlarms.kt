/*
 * Installs on this phone the family alarms that other members addressed to it, then reports each
 * one's state back to the family service. A single suspend function runs on the IO dispatcher. It
 * fetches the remote records, filters them by the start of the current day, and compares them
 * against a snapshot of local FAMILY_REMOTE and FAMILY_HEALTH rows. Each record then takes one of
 * three paths: insert-and-schedule, re-arm, or acknowledge-only.
 */
package com.example.data.api

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.util.CallAlarmScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.util.Locale

// ===================================================================
// Receiving side: pick up alarms the family set for THIS phone
// ===================================================================

/**
 * The receiving half of family alarming.
 *
 * Fetches the alarms addressed to this phone and keeps the ones that still
 * need taking on. For each of them:
 *  - No local family alarm (FAMILY_REMOTE / FAMILY_HEALTH) whose
 *    targetDeviceId is the remote alarm id exists yet: a local alarm is built,
 *    inserted, scheduled, and the remote row is acknowledged as
 *    [ParentalSyncService.FamilyAlarmState.DELIVERED].
 *  - The installed local alarm already triggered today: the remote row is only
 *    acknowledged as [ParentalSyncService.FamilyAlarmState.RINGING].
 *  - The installed local alarm repeats daily: it is re-enabled with its
 *    trigger date cleared, updated, scheduled again and acknowledged as
 *    [ParentalSyncService.FamilyAlarmState.DELIVERED].
 *  - Otherwise the alarm is skipped.
 *
 * The results of the acknowledgements are ignored. Returns how many alarms
 * were installed or re-armed in this pass.
 */
internal suspend fun deliverPendingFamilyAlarms(
    groupCode: String,
    memberPhone: String,
    context: Context
): Result<Int> = withContext(Dispatchers.IO) {
    // The code is trimmed and upper-cased with the root locale, so " ab12 " becomes "AB12". That
    // one form is used for both the fetch and every acknowledgement. A code that is only
    // whitespace fails here before any network or database work.
    val normalizedCode = groupCode.trim().uppercase(Locale.ROOT)
    if (normalizedCode.isBlank()) return@withContext Result.failure(ParentalSyncException("We need the family circle code before we can pick up an alarm."))
    val selfPhone = ParentalSyncService.resolveSelfPhone(memberPhone)

    // A failed fetch is returned unchanged as this function's failure, and no local rows are
    // touched.
    val alarms = ParentalSyncService.getFamilyAlarms(normalizedCode, selfPhone, "RECEIVED")
        .getOrElse { return@withContext Result.failure(it) }
    val due = alarms.filter { it.needsTakingOn(ParentalSyncService.dayStartMs()) }
    if (due.isEmpty()) return@withContext Result.success(0)

    val db = WhoCallerDatabase.getDatabase(context)
    val dao = db.callAlarmDao()
    // Both flows are read once with first(), giving a snapshot taken before the loop. Rows
    // inserted during this pass are not added to it.
    val localFamilyAlarms =
        dao.getAlarmsByType("FAMILY_REMOTE").first() +
            dao.getAlarmsByType("FAMILY_HEALTH").first()
    val today = ParentalSyncService.todayStamp()

    var delivered = 0
    for (record in due) {
        // A local row matches only when its targetDeviceId holds the remote alarm id. The first
        // match wins.
        val existing = localFamilyAlarms.firstOrNull { it.targetDeviceId == record.alarmId }
        if (existing != null) {
            // The day check compares the stored trigger stamp with the string from todayStamp(),
            // not with a time range.
            if (existing.lastTriggeredDate == today) {
                // Already triggered today: only report it as ringing.
                ParentalSyncService.acknowledgeFamilyAlarm(normalizedCode, selfPhone, record.alarmId, ParentalSyncService.FamilyAlarmState.RINGING)
                continue
            }
            if (!record.repeatsDaily) {
                // A non-repeating alarm that is already installed.
                continue
            }

            // A daily alarm that already fired on an earlier day: reuse and
            // re-arm the local row we already have, with its trigger date cleared.
            val rearmed = existing.copy(
                isEnabled = true,
                lastTriggeredDate = ""
            )
            // The row is stored before it is scheduled, so the database and the scheduler hold the
            // same activated state.
            dao.updateAlarm(rearmed)
            CallAlarmScheduler.scheduleAlarm(context, rearmed)
            ParentalSyncService.acknowledgeFamilyAlarm(normalizedCode, selfPhone, record.alarmId, ParentalSyncService.FamilyAlarmState.DELIVERED)
            delivered++
            continue
        }

        val local = ParentalSyncService.buildLocalFamilyAlarm(record)
        val newId = dao.insertAlarm(local)
        // The scheduler gets the id the database returned from the insert, not the id the built
        // row carried.
        CallAlarmScheduler.scheduleAlarm(context, local.copy(id = newId))
        ParentalSyncService.acknowledgeFamilyAlarm(normalizedCode, selfPhone, record.alarmId, ParentalSyncService.FamilyAlarmState.DELIVERED)
        delivered++
    }
    // The count excludes records that were only acknowledged as ringing or were skipped.
    Result.success(delivered)
}
