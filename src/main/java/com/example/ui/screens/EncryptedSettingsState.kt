/*
 * Holds settings toggles as Compose snapshot state, so any composable that reads a property
 * recomposes when that property is assigned. Every flag starts false except venomAiMasterEnabled
 * and spideyAiEnabled, which start true. backupConsentScope starts null until a scope is set.
 */
package com.example.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.example.data.repository.ContactsBackupConsentScope

internal class EncryptedSettingsState {
    var autoBackupProfile by mutableStateOf(false)
    var autoBackupContacts by mutableStateOf(false)
    var backupConsentScope by mutableStateOf<ContactsBackupConsentScope?>(null)
    var familyVisibleInHeader by mutableStateOf(false)
    var venomAiMasterEnabled by mutableStateOf(true)
    var spideyAiEnabled by mutableStateOf(true)
    var autoLoudspeakerEnabled by mutableStateOf(false)
    var workModeHeaderEnabled by mutableStateOf(false)
    var storedAnswersRead by mutableStateOf(false)
}
