/*
 * Turns a failed staff save into a toast by chaining the failure classifier, the message formatter
 * and the shared notifier.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.api.StaffSyncService
import com.example.ui.components.TronConsoleNotifier

/**
 * Surface a toast when saving a staff record fails.
 *
 * The reason is classified by [StaffSyncService.failureReason] into a readable
 * label and formatted by [staffRecordsMessage] before being shown through the
 * shared [TronConsoleNotifier].
 */
internal fun notifySyncFailure(context: Context, err: Throwable) {
    // Called from saveStaffRecordAction inside a Dispatchers.Main context.
    TronConsoleNotifier.notify(context, staffRecordsMessage(StaffSyncService.failureReason(err)))
}
