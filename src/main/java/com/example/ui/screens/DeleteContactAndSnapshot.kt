/*
 * Deletes the contact from the database, then refreshes the local profile snapshot, so the
 * snapshot no longer holds it; only then does the notice appear.
 */
package com.example.ui.screens

import com.example.ui.components.TronConsoleNotifier
import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.NetworkingContactEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.util.LocalProfileBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteContactAndSnapshot(
    db: WhoCallerDatabase,
    contact: NetworkingContactEntity,
    context: Context,
    userPrefs: UserPreferencesRepository,
) {
    db.networkingDao().deleteNetworkingContact(contact)
    LocalProfileBackupManager.triggerAutoSnapshot(context, db, userPrefs)
    // The notice is shown on the main dispatcher, after both database steps have finished.
    withContext(Dispatchers.Main) {
        showContactDeletedNotice(context)
    }
}

/** Tells the user the contact is gone. */
internal fun showContactDeletedNotice(context: Context) {
    TronConsoleNotifier.notify(context, "Contact deleted")
}
