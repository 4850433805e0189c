/*
 * Turns a failed staff sync result into a user-facing console notification.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.api.StaffSyncService
import com.example.ui.components.TronConsoleNotifier

import kotlin.Result

internal fun notifyStaffSyncFailure(context: Context, result: Result<*>) {
    // exceptionOrNull returns the failure's exception, or null if the result succeeded (then no
    // notice is shown).
    val reason = StaffSyncService.failureReason(result.exceptionOrNull() ?: return)
    TronConsoleNotifier.notify(context, staffRecordsMessage(reason))
}
