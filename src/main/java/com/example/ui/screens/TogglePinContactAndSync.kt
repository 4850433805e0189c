/*
 * Toggles a contact's pin by its cleaned number, or by the raw number when the cleaned one is
 * blank. It may then end the expanded-pin usage session, and it starts a backup sync and shows a
 * notification.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.FeatureUsageTracker
import com.example.util.LocalProfileBackupManager

suspend fun togglePinContactAndSync(
    cleanPhone: String,
    prefs: UserPreferencesRepository,
    context: Context,
    db: WhoCallerDatabase,
    contact: CallerEntity,
    rawPhone: String,
    pinnedPhones: State<Set<String>>
) {
    val key = cleanPhone.ifBlank { rawPhone }
    prefs.togglePinContact(key)

    // Pinned count once this contact is unpinned.
    val newPinnedCount = (pinnedPhones.value.size - 1).coerceAtLeast(0)
    // For example, four pinned contacts before the toggle give a count of 3, which ends the
    // session; an empty set floors at 0 rather than -1.
    if (newPinnedCount <= 3) {
        FeatureUsageTracker.stopFeatureSession(context, "EXPANDED_PINNED_CONTACTS")
    }

    LocalProfileBackupManager.triggerAutoCloudSync(context, db, prefs)
    TronConsoleNotifier.notify(context, "Unpinned ${contact.name}")
}
