package com.example.ui.screens

import com.example.data.repository.ContactsBackupConsentScope

/**
 * The stored answers for the backup section of the Settings screen, carried as one value.
 */
internal class StoredAnswers(
    val autoBackupProfile: Boolean = false,
    val autoBackupContacts: Boolean = false,
    val backupConsentScope: ContactsBackupConsentScope? = null,
    val familyVisibleInHeader: Boolean = false,
    /** The master "Venom AI" switch. ON by default. */
    val venomAiMasterEnabled: Boolean = true,
    /** The Spidey persona switch. ON by default. */
    val spideyAiEnabled: Boolean = true,
    /** The auto-loudspeaker switch. OFF by default. */
    val autoLoudspeakerEnabled: Boolean = false,
    /** The work mode header-visibility switch. OFF by default. */
    val workModeHeaderEnabled: Boolean = false,
)
