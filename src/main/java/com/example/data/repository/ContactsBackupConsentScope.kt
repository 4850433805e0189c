/*
 * Backup scopes one consent can cover, where ALL counts as both contacts and profile.
 */
package com.example.data.repository

/** Sections the user may choose with the one consent for contacts and profile backup. */
enum class ContactsBackupConsentScope {
    CONTACTS,
    PROFILE,
    ALL;

    val includesContacts: Boolean
        get() = this == CONTACTS || this == ALL

    val includesProfile: Boolean
        get() = this == PROFILE || this == ALL

    companion object {
        fun fromStoredName(name: String?): ContactsBackupConsentScope? {
            // Null, blank or unknown names give null; surrounding spaces are trimmed and case
            // ignored.
            return name?.takeIf { it.isNotBlank() }
                ?.let { stored -> values().firstOrNull { it.name.equals(stored.trim(), ignoreCase = true) } }
        }
    }
}
