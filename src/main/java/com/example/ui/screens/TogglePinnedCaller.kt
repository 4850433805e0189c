/*
 * Flips a contact's pin in preferences, and after every actual change starts a cloud sync and
 * shows a console notice. Both branches read the pinned set as it stood before the toggle.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.State

import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronConsoleNotifier
import com.example.util.FeatureUsageTracker
import com.example.util.LocalProfileBackupManager

/**
 * Pins or unpins the contact for the caller sheet.
 *
 * Pinning a fourth contact needs the expanded-pins consent. Unpinning switches
 * the expanded-pins feature session once the remaining pins fit within three.
 */
private suspend fun togglePinnedCaller(
    alreadyPinned: Boolean,
    prefs: UserPreferencesRepository,
    target: String,
    context: Context,
    db: WhoCallerDatabase,
    who: String,
    pinnedPhones: State<Set<String>>,
    expandedPinsConsentGranted: State<Boolean>,
) {
    if (alreadyPinned) {
        prefs.togglePinContact(target)
        // Uses the pre-toggle size, so with four pins 4 - 1 = 3 remain and the session switches;
        // an empty set yields 0 rather than -1.
        val remaining = (pinnedPhones.value.size - 1).coerceAtLeast(0)
        if (remaining <= 3) {
            FeatureUsageTracker.switchFeatureSession(
                context,
                "EXPANDED_PINNED_CONTACTS",
                null,
            )
        }
        LocalProfileBackupManager.triggerAutoCloudSync(context, db, prefs)
        TronConsoleNotifier.notify(context, "Unpinned $who")
    } else {
        val pinned = pinnedPhones.value
        // With three existing pins and no consent, a fourth is refused before the preference
        // changes, so no sync runs.
        if (pinned.size >= 3 &&
            !expandedPinsConsentGranted.value
        ) {
            TronConsoleNotifier.notify(
                context,
                "You already have 3 people at the top. " +
                    "Turn on more pins in Settings to pin $who too.",
            )
            return
        }
        prefs.togglePinContact(target)
        LocalProfileBackupManager.triggerAutoCloudSync(context, db, prefs)
        TronConsoleNotifier.notify(context, "Pinned $who to the top")
    }
}
