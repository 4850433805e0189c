/*
 * Switches off contact auto-backup by saving false in the repository.
 */
package com.example.ui.screens

import com.example.data.repository.UserPreferencesRepository

suspend fun disableAutoBackupContacts(repository: UserPreferencesRepository) {
    repository.setAutoBackupContactsEnabled(false)
}
