/*
 * Empties the whole recycle bin. It purges recycled contacts from the cloud CRM store and recycled
 * enquiries from the local database, then logs one audit event carrying both counts. After that it
 * takes an automatic backup snapshot and posts a console notice on the main thread.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.ActionAuditTrailManager
import com.example.util.AuditActionType
import com.example.util.CloudBusinessCrmManager
import com.example.util.LocalProfileBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun purgeRecycleBin(
    context: Context,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    // Long.MAX_VALUE as the cutoff treats every recycled item as expired
    val contactCount = CloudBusinessCrmManager.purgeExpiredRecycledItems(context, Long.MAX_VALUE)
    // The local enquiries get the same all-inclusive cutoff, and both returned counts feed the
    // audit text and the notice.
    val enquiryCount = db.enquiryDao().purgeExpiredRecycledItems(Long.MAX_VALUE)
    ActionAuditTrailManager.logEvent(
        context = context,
        action = AuditActionType.RECYCLE_BIN_PURGE,
        entityType = "RECYCLE_BIN",
        entityId = "ALL",
        details = "Purged $contactCount contacts and $enquiryCount enquiries"
    )
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    withContext(Dispatchers.Main) {
        // The notice shows the combined total, so 3 contacts and 2 enquiries give "Purged 5
        // items".
        TronConsoleNotifier.notify(context, "Purged ${contactCount + enquiryCount} items from Recycle Bin")
    }
}
