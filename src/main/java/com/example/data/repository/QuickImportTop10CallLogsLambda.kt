/*
 * Imports at most the 25 most recent device calls and returns how many new rows were inserted.
 * Each cursor row is turned into a CallLogEntity. The number and name are cleaned through
 * CallLogLoadingPlan and PhoneNumberNormalizer, the call type comes from the raw type and
 * duration, and the SIM slot is resolved from whichever SIM columns the device provides. Only rows
 * that callsNotHeldYet reports as new are inserted. Failures are logged and never thrown.
 */
package com.example.data.repository

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.example.util.CallLogLoadingPlan
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog

internal suspend fun WhoCallerRepository.quickImportTop10CallLogsBody(context: Context): Int {
    var quickImportCount = 0
    try {
        // Returns 0 without querying when READ_CALL_LOG is not granted.
        if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.READ_CALL_LOG
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return quickImportCount
        }

        try {
            // The first query requests every column, and the row limit is appended to the sort
            // string. If that query throws, a second query requests only the listed columns; if
            // that one throws too, the inner catch handles it.
            val cursor = try {
                context.contentResolver.query(
                    android.provider.CallLog.Calls.CONTENT_URI,
                    null,
                    null,
                    null,
                    "${android.provider.CallLog.Calls.DATE} DESC LIMIT 25"
                )
            } catch (ex: Exception) {
                context.contentResolver.query(
                    android.provider.CallLog.Calls.CONTENT_URI,
                    arrayOf(
                        android.provider.CallLog.Calls.NUMBER,
                        android.provider.CallLog.Calls.CACHED_NAME,
                        android.provider.CallLog.Calls.TYPE,
                        android.provider.CallLog.Calls.DATE,
                        android.provider.CallLog.Calls.DURATION,
                        "subscription_id"
                    ),
                    null,
                    null,
                    "${android.provider.CallLog.Calls.DATE} DESC LIMIT 25"
                )
            }

            // A null cursor leaves the count at 0, and use closes the cursor even on failure.
            cursor?.use { c ->
                val numberIndex = c.getColumnIndex(android.provider.CallLog.Calls.NUMBER)
                val nameIndex = c.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME)
                val typeIndex = c.getColumnIndex(android.provider.CallLog.Calls.TYPE)
                val dateIndex = c.getColumnIndex(android.provider.CallLog.Calls.DATE)
                val durationIndex = c.getColumnIndex(android.provider.CallLog.Calls.DURATION)

                val subIdIndex = c.getColumnIndex("subscription_id").takeIf { it >= 0 }
                // SIM column names differ between devices. Each index takes the first name present
                // in its chain, or null, so when "sub_id" is missing, this index and subIdIndex
                // both point at "subscription_id".
                val subscriptionIdIndex = c.getColumnIndex("sub_id").takeIf { it >= 0 } 
                    ?: c.getColumnIndex("subscription_id").takeIf { it >= 0 }
                val simIdIndex = c.getColumnIndex("sim_id").takeIf { it >= 0 } 
                    ?: c.getColumnIndex("simid").takeIf { it >= 0 }
                    ?: c.getColumnIndex("sim_slot_index").takeIf { it >= 0 }
                    ?: c.getColumnIndex("slot_id").takeIf { it >= 0 }

                val logs = mutableListOf<com.example.data.model.CallLogEntity>()
                while (c.moveToNext()) {
                    val rawNumber = if (numberIndex < 0) "" else c.getString(numberIndex) ?: ""
                    val number = CallLogLoadingPlan.deviceCallPhone(rawNumber)
                    val rawName = if (nameIndex < 0) "" else c.getString(nameIndex) ?: ""
                    val name = PhoneNumberNormalizer.cleanCallerName(rawName)
                    val typeInt = if (typeIndex < 0) 1 else c.getInt(typeIndex)
                    val date = if (dateIndex < 0) System.currentTimeMillis() else c.getLong(dateIndex)
                    val durationRaw = if (durationIndex < 0) 0L else c.getLong(durationIndex)
                    val duration = durationRaw.toInt()

                    val callType = CallLogLoadingPlan.callTypeFor(typeInt, duration)
                    
                    // A null index gives a null string, which resolveSimSlot receives as is.
                    val subId = subIdIndex?.let { c.getString(it) }
                    val subscriptionId = subscriptionIdIndex?.let { c.getString(it) }
                    val simId = simIdIndex?.let { c.getString(it) }
                    val slot = com.example.util.SimManagerHelper.resolveSimSlot(
                        context,
                        subId = subId,
                        subscriptionId = subscriptionId,
                        simId = simId
                    )

                    logs += com.example.data.model.CallLogEntity(
                        phoneNumber = number,
                        callerName = CallLogLoadingPlan.deviceCallName(rawNumber, name),
                        callType = callType,
                        timestamp = date,
                        durationSeconds = duration,
                        voiceMessageFileUri = "",
                        simSlot = slot,
                    )
                }

                // The count is set only after the insert returns, so a failed insert leaves it at
                // 0.
                if (logs.isNotEmpty()) {
                    val novelLogs = callsNotHeldYet(logs)
                    if (novelLogs.isNotEmpty()) {
                        callLogDao.insertCallLogs(novelLogs)
                        quickImportCount = novelLogs.size
                    }
                }
            }
        } catch (err: Exception) {
            // Logs and falls through to return the count; the outer catch covers the permission
            // check.
            SafeLog.e("WhoCallerRepo", "quickImportTop10CallLogs failed", err)
        }
    } catch (e: Exception) {
        SafeLog.e("WhoCallerRepo", "quickImportTop10CallLogs failed", e)
    }
    return quickImportCount
}
