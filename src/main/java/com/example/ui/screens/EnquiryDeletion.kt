/*
 * Permanently removes one enquiry from the local database through enquiryDao, then logs an audit
 * event, takes an automatic backup snapshot and shows a console notice. The steps run in sequence,
 * so a failure in any step skips the later ones.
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

suspend fun deleteEnquiryPermanently(
    db: WhoCallerDatabase,
    enquiry: EnquiryEntity,
    context: Context,
    userPrefs: UserPreferencesRepository
) {
    db.enquiryDao().deleteEnquiry(enquiry)
    // The audit entry is keyed by enquiryNumber, while the enquiry's phone is recorded separately
    // as the affected phone.
    ActionAuditTrailManager.logEvent(
        context = context,
        action = AuditActionType.ENQUIRY_DELETE,
        entityType = "ENQUIRY",
        entityId = enquiry.enquiryNumber,
        details = "Permanently deleted enquiry ${enquiry.enquiryNumber}",
        userPhone = enquiry.phone
    )
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    // The notice is posted on the main thread.
    withContext(Dispatchers.Main) { TronConsoleNotifier.notify(context, "Permanently deleted enquiry") }
}
