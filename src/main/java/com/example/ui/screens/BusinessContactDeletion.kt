/*
 * Permanently removes one business contact, keyed by its phone number. It deletes the contact from
 * the cloud CRM store, records an audit event for that phone, takes an automatic local backup
 * snapshot, and then shows a notice. The steps run in order inside the caller's coroutine, so an
 * exception from any step skips the steps after it.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.ActionAuditTrailManager
import com.example.util.AuditActionType
import com.example.util.CloudBusinessCrmManager
import com.example.util.LocalProfileBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteBusinessContactPermanently(
    context: Context,
    contact: BusinessContactEntity,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    CloudBusinessCrmManager.deletePermanently(context, contact.phone)
    ActionAuditTrailManager.logEvent(
        context = context,
        action = AuditActionType.CRM_CONTACT_UPDATE,
        entityType = "CRM_CONTACT",
        entityId = contact.phone,
        details = "Permanently deleted contact ${contact.phone}",
        userPhone = contact.phone
    )
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    // The notice is switched to Dispatchers.Main because UI work must run there, whatever
    // dispatcher the caller used.
    withContext(Dispatchers.Main) { showContactDeletedNotice(context) }
}
