/*
 * Imports the newest device call log rows into local storage. If READ_CALL_LOG is granted, it
 * queries the call log newest first and maps each row to a CallLogEntity with a cleaned phone
 * number, a cleaned name, a call type and a SIM slot. Along the way it puts usable names into
 * FastCacheManager. The batch is then filtered through callsNotHeldYet and the remainder inserted
 * via callLogDao. Any exception is logged and the count recorded so far is returned.
 */
package com.example.data.repository

import android.content.Context
import android.provider.CallLog
import androidx.core.content.ContextCompat
import com.example.data.model.CallLogEntity
import com.example.util.CallLogLoadingPlan
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import com.example.util.SimManagerHelper

/** Reads the five newest device call log entries and stores those not held yet; returns how many were stored. */
internal suspend fun WhoCallerRepository.quickImportTop5CallLogs(context: Context): Int {
    var imported = 0
    try {
        // Without the permission it returns 0 before touching the content resolver.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return 0

        // The LIMIT is appended to the sort order, so at most five rows arrive, ordered by
        // descending DATE; a query that throws becomes null, the use block is skipped and 0 is
        // returned.
        val cursor = try {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    CallLog.Calls.TYPE,
                    CallLog.Calls.DATE,
                    CallLog.Calls.DURATION,
                    CallLog.Calls.PHONE_ACCOUNT_ID
                ),
                null,
                null,
                "${CallLog.Calls.DATE} DESC LIMIT 5"
            )
        } catch (e: Exception) {
            null
        }

        cursor?.use { cur ->
                val idxNumber = cur.getColumnIndex(CallLog.Calls.NUMBER)
                val idxName = cur.getColumnIndex(CallLog.Calls.CACHED_NAME)
                val idxType = cur.getColumnIndex(CallLog.Calls.TYPE)
                val idxDate = cur.getColumnIndex(CallLog.Calls.DATE)
                val idxDuration = cur.getColumnIndex(CallLog.Calls.DURATION)
                // An absent account id column leaves subId null for resolveSimSlot.
                val idxSubId = cur.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID).takeIf { it >= 0 }
                val toStore = mutableListOf<CallLogEntity>()
                while (cur.moveToNext()) {
                    // Missing columns fall back to an empty number or name, incoming type, the
                    // current time and zero duration.
                    val number = idxNumber.takeIf { it >= 0 }?.let { cur.getString(it) }.orEmpty()
                    val clean = CallLogLoadingPlan.deviceCallPhone(number)
                    val rawName = idxName.takeIf { it >= 0 }?.let { cur.getString(it) }.orEmpty()
                    val resolvedName = PhoneNumberNormalizer.cleanCallerName(rawName)
                    val rawType = if (idxType >= 0) cur.getInt(idxType) else CallLog.Calls.INCOMING_TYPE
                    val date = if (idxDate >= 0) cur.getLong(idxDate) else System.currentTimeMillis()
                    val duration = if (idxDuration >= 0) cur.getLong(idxDuration).toInt() else 0
                    // The stored type depends on both raw type and duration, for example an
                    // incoming row with duration 0.
                    val type = CallLogLoadingPlan.callTypeFor(rawType, duration)
                    val subId = idxSubId?.let { cur.getString(it) }
                    val simSlot = SimManagerHelper.resolveSimSlot(context, subId, null, null)
                    val cachedName = CallLogLoadingPlan.deviceCallName(number, resolvedName)
                    // Blank names and "Unknown" in any case are not cached, so only real names
                    // reach the fast cache.
                    if (resolvedName.isNotBlank() && !resolvedName.equals("Unknown", ignoreCase = true)) {
                        FastCacheManager.putFastName(clean, resolvedName)
                    }
                    toStore.add(
                        CallLogEntity(
                            phone = clean,
                            cachedName = cachedName,
                            callType = type,
                            timestamp = date,
                            duration = duration,
                            simSlot = simSlot,
                            serverLookupStatus = ""
                        )
                    )
                }
                // imported stays 0 when no rows came back or every row is already held.
                if (toStore.isNotEmpty()) {
                    val newOnes = callsNotHeldYet(toStore)
                    if (newOnes.isNotEmpty()) {
                        callLogDao.insertCallLogs(newOnes)
                        imported = newOnes.size
                    }
                }
            }
    } catch (e: Exception) {
        SafeLog.e("WhoCallerRepo", "quickImportTop5CallLogs failed", e)
    }
    return imported
}
