/*
 * Helpers for backup consent: one tells whether a failed result holds a
 * BackupConsentRequiredException, and the other intersects a granted consent scope with an
 * optional allowed scope, flag by flag.
 */
package com.example.util

import com.example.data.repository.ContactsBackupConsentScope

/** Policy helpers for the encrypted backup service. */

fun isBackupConsentRequired(result: Result<*>): Boolean =
    result.exceptionOrNull() is BackupConsentRequiredException

/**
 * Narrows the granted consent to the scope the caller allows. Without an allowed scope the granted one is
 * returned as is; null when nothing is left.
 */
fun narrowBackupScope(
    granted: ContactsBackupConsentScope,
    allowed: ContactsBackupConsentScope?,
): ContactsBackupConsentScope? {
    val requested = allowed ?: return granted
    val includesContacts =
        granted.includesContacts && requested.includesContacts
    val includesProfile =
        granted.includesProfile && requested.includesProfile

    // A flag survives only when both scopes carry it. For example, granted ALL with allowed
    // CONTACTS gives CONTACTS, while granted PROFILE with allowed CONTACTS gives null.
    return when {
        includesContacts && includesProfile ->
            ContactsBackupConsentScope.ALL
        includesContacts -> ContactsBackupConsentScope.CONTACTS
        includesProfile -> ContactsBackupConsentScope.PROFILE
        else -> null
    }
}
