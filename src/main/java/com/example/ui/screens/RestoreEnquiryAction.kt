/*
 * Takes an enquiry out of the recycle bin in the local database by its ID. It then logs an
 * ENQUIRY_RESTORE audit entry keyed by enquiry number, refreshes the local profile snapshot and
 * confirms on the main thread. Unlike the contact restore, this data change is local only.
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

internal suspend fun RestoreEnquiryAction(
    db: WhoCallerDatabase,
    enquiry: EnquiryEntity,
    context: Context,
    userPrefs: UserPreferencesRepository
) {
    db.enquiryDao().restoreFromRecycleBin(enquiry.id)
    ActionAuditTrailManager.logEvent(
        context,
        AuditActionType.ENQUIRY_RESTORE,
        "ENQUIRY",
        enquiry.enquiryNumber,
        "Restored enquiry ${enquiry.enquiryNumber}",
        enquiry.phone
    )
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    withContext(Dispatchers.Main) {
        // A null or blank name falls back to the enquiry's phone number.
        val displayName = enquiry.name.takeIf { !it.isNullOrBlank() } ?: enquiry.phone
        TronConsoleNotifier.notify(context, "Restored enquiry from $displayName")
    }
}
