/*
 * Runs the same pin, sync and notice steps as pinContactSync, but opens a feature-usage session
 * after the preference toggle and before the cloud sync starts.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.FeatureUsageTracker
import com.example.util.LocalProfileBackupManager

suspend fun pinContactSyncWithSession(
    cleanPhone: String,
    prefs: UserPreferencesRepository,
    context: Context,
    db: WhoCallerDatabase,
    contact: CallerEntity,
    rawPhone: String,
) {
    // As in pinContactSync, the raw number keys the pin only when the cleaned one is blank.
    prefs.togglePinContact(cleanPhone.ifBlank { rawPhone })
    // The session id EXPANDED_PINNED_CONTACTS matches the one FeatureSessionDisposable switches to
    // null, so the two ids must stay identical.
    FeatureUsageTracker.startFeatureSession(
        context,
        "EXPANDED_PINNED_CONTACTS",
        "Expanded contact book pins (>3 pinned)",
    )
    LocalProfileBackupManager.triggerAutoCloudSync(context, db, prefs)
    TronConsoleNotifier.notify(context, "ðŸ“Œ Pinned ${contact.name} to top")
}
