/*
 * Toggles a contact's pin in preferences, then starts an automatic cloud sync and shows a console
 * notice naming the contact.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.LocalProfileBackupManager

suspend fun pinContactSync(
    cleanPhone: String,
    prefs: UserPreferencesRepository,
    context: Context,
    db: WhoCallerDatabase,
    contact: CallerEntity,
    rawPhone: String,
) {
    // A blank cleanPhone falls back to rawPhone, so a number like "" with rawPhone "555 0100" pins
    // "555 0100".
    prefs.togglePinContact(cleanPhone.ifBlank { rawPhone })
    LocalProfileBackupManager.triggerAutoCloudSync(context, db, prefs)
    TronConsoleNotifier.notify(context, "ðŸ“Œ Pinned ${contact.name} to top")
}
