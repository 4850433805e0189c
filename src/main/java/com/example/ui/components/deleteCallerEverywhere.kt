/*
 * Deletes a caller across the app in a fixed order: the app database row by phone, then the system
 * address book entry, then any pin on it. It ends with a cloud sync that gets the same database
 * and preferences instances, so the sync sees the deletions just made.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import com.example.util.SystemContactManager
import kotlinx.coroutines.CoroutineScope

/**
 * Removes this number from the app's own list and from the phone's address book, clears any pin on
 * it and then starts an automatic cloud sync. Failures are logged, not thrown.
 */
suspend fun deleteCallerEverywhere(
    scope: CoroutineScope,
    context: Context,
    contactToDelete: CallerEntity
) {
    // One try covers every step, so if an earlier step throws, the later ones are skipped and
    // nothing already done is undone.
    try {
        val database = WhoCallerDatabase.getDatabase(context, scope)
        database.callerDao().deleteCallerByPhone(contactToDelete.phone)

        SystemContactManager.deleteContactFromSystemPhoneBook(
            context,
            contactToDelete.phone
        )

        val prefs = UserPreferencesRepository(context)
        prefs.removePinContact(contactToDelete.phone)

        // Sync the local changes to the cloud copy
        LocalProfileBackupManager.triggerAutoCloudSync(
            context, database, prefs
        )
    } catch (e: Exception) {
        SafeLog.w("CallerProfileDialog", "Something in this part did not work", e)
    }
}
