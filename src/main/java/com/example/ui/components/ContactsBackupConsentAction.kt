/*
 * Enumerates three backup consent choices: automatic, manual, or changing scope.
 */
package com.example.ui.components

enum class ContactsBackupConsentAction {
    AUTOMATIC_BACKUP,
    MANUAL_BACKUP,
    CHANGE_SCOPE
}
