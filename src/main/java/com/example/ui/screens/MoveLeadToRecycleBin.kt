/*
 * Moves a lead to the recycle bin through the cloud CRM manager rather than a local DAO. It then
 * triggers a backup snapshot and shows a notice on the main dispatcher.
 */
package com.example.ui.screens

import android.content.Context

import com.example.data.db.WhoCallerDatabase
import com.example.data.model.BusinessContactEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.CloudBusinessCrmManager
import com.example.util.LocalProfileBackupManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun moveLeadToRecycleBin(
    context: Context,
    lead: BusinessContactEntity,
    db: WhoCallerDatabase,
    userPrefs: UserPreferencesRepository
) {
    // Only the lead's phone number identifies it here; none of the entity's other fields are used.
    CloudBusinessCrmManager.moveToRecycleBin(context, lead.phone, System.currentTimeMillis())
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    withContext(Dispatchers.Main) { TronConsoleNotifier.notify(context, "Lead moved to 60-day Recycle Bin (Pure Cloud)") }
}
