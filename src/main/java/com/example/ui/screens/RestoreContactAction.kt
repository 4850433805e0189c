/*
 * Restores a work contact from the cloud recycle bin by its phone number. It then writes an audit
 * entry, refreshes the local profile snapshot and shows a confirmation on the main thread. The
 * steps run one after another, so an exception in an earlier call stops the later ones.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.ActionAuditTrailManager
import com.example.util.AuditActionType
import com.example.util.CloudBusinessCrmManager
import com.example.util.LocalProfileBackupManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RestoreContactAction(
    context: Context,
    contact: BusinessContactEntity,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    CloudBusinessCrmManager.restoreFromRecycleBin(context, contact.phone)
    // The phone number serves both as the audit target ID and as the final phone argument.
    ActionAuditTrailManager.logEvent(
        context,
        AuditActionType.CRM_STAGE_TRANSITION,
        "CRM_CONTACT",
        contact.phone,
        "Restored contact ${contact.name}",
        contact.phone
    )
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    withContext(Dispatchers.Main) {
        // A null or blank name falls back to the phone number. For example, a name of only spaces
        // shows the phone in the message.
        val displayName = contact.name.takeIf { !it.isNullOrBlank() } ?: contact.phone
        TronConsoleNotifier.notify(context, "Restored $displayName to Work Contact Book")
    }
}
