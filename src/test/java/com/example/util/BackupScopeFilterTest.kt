/*
 * Backup keys against a consent to only one half: blocked numbers, like the other block lists,
 * follow the profile consent, not the address-book one.
 */
package com.example.util

import com.example.data.repository.ContactsBackupConsentScope
import org.junit.Assert.assertEquals
import org.junit.Test

class BackupScopeFilterTest {
    @Test
    fun blockedNumbersFollowTheProfileConsent() {
        val keys = listOf("favorites", "blockedNumbers", "blockedPrefixes")

        assertEquals(setOf("favorites"), BackupScopeFilter.allowedKeys(keys, ContactsBackupConsentScope.CONTACTS))
        assertEquals(setOf("blockedNumbers", "blockedPrefixes"), BackupScopeFilter.allowedKeys(keys, ContactsBackupConsentScope.PROFILE))
    }
}
