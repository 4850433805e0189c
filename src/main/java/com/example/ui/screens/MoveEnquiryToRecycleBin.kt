/*
 * Soft-deletes an enquiry by passing its id and the current time to the DAO. It then records an
 * audit event, triggers a backup snapshot and shows a notice to the user.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.EnquiryEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.ActionAuditTrailManager
import com.example.util.AuditActionType
import com.example.util.LocalProfileBackupManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun moveEnquiryToRecycleBin(
    db: WhoCallerDatabase,
    enq: EnquiryEntity,
    context: Context,
    userPrefs: UserPreferencesRepository
) {
    db.enquiryDao().moveToRecycleBin(enq.id, System.currentTimeMillis())
    ActionAuditTrailManager.logEvent(
        context = context,
        action = AuditActionType.ENQUIRY_MOVE_RECYCLE_BIN,
        entityType = "ENQUIRY",
        entityId = enq.enquiryNumber,
        details = "Moved enquiry ${enq.enquiryNumber} to Recycle Bin",
        userPhone = enq.phone
    )
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    // The notifier call is switched to the main dispatcher, so this function can be called from a
    // background coroutine.
    withContext(Dispatchers.Main) { TronConsoleNotifier.notify(context, "Enquiry moved to 60-day Recycle Bin") }
}
