/*
 * Builds a one-shot StoredAnswers snapshot from synchronous repository reads and a consent-scope
 * reader that the caller supplies.
 */
package com.example.ui.screens

import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository

/**
 * The arguments are positional, so their order must match the StoredAnswers constructor
 * parameters.
 */
internal suspend fun readStoredAnswers(
    userPrefs: UserPreferencesRepository,
    readBackupConsentScope: () -> ContactsBackupConsentScope,
): StoredAnswers =
    StoredAnswers(
        userPrefs.isAutoBackupProfileEnabledSync(),
        userPrefs.isAutoBackupContactsEnabledSync(),
        readBackupConsentScope(),
        userPrefs.isFamilyVisibleInHeaderSync(),
        userPrefs.isVenomAiMasterEnabledSync(),
        userPrefs.isSpideyAiEnabledSync(),
        userPrefs.isAutoLoudspeakerEnabledSync(),
        userPrefs.isWorkModeHeaderEnabledSync(),
    )
