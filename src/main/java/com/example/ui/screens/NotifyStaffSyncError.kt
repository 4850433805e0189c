/*
 * Shows a console notice for a staff sync error, built from the service's failure reason for it.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.api.StaffSyncService
import com.example.ui.components.TronConsoleNotifier

fun notifyStaffSyncError(context: Context, err: Throwable) {
    TronConsoleNotifier.notify(context, staffRecordsMessage(StaffSyncService.failureReason(err)))
}
