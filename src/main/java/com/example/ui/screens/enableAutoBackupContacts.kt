/*
 * Switches on contact auto-backup and then starts a phonebook backup at once.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.repository.UserPreferencesRepository
import kotlinx.coroutines.CoroutineScope

suspend fun enableAutoBackupContacts(
    repository: UserPreferencesRepository,
    scope: CoroutineScope,
    context: Context
) {
    repository.setAutoBackupContactsEnabled(true)
    // Runs only after the flag has been saved.
    runPhonebookBackupNow(scope, context)
}
