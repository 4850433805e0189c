/*
 * Answers FamilyDirectoryClient calls with fixed results. Listing returns sampleContacts, while
 * add and archive return Changed without altering that list.
 */
package com.example.ui.previews.family

import com.example.data.api.FamilyDirectoryClient
import com.example.data.api.FamilyDirectoryResult
import com.example.data.model.ContactKeyRules

internal object SampleFamilyDirectoryClient : FamilyDirectoryClient {
    override suspend fun listContacts(): FamilyDirectoryResult = FamilyDirectoryResult.Loaded(sampleContacts)

    /**
     * The key uses canonicalKey(phone), the same rule as sampleContacts. A later listContacts
     * still returns only the three samples.
     */
    override suspend fun addContact(displayName: String, phone: String): FamilyDirectoryResult =
        FamilyDirectoryResult.Changed(
            contactKey = ContactKeyRules.canonicalKey(phone),
            message = "$displayName was added to the family's book.",
        )

    /**
     * Echoes the given key back whether or not it is in sampleContacts.
     */
    override suspend fun archiveContact(contactKey: String): FamilyDirectoryResult =
        FamilyDirectoryResult.Changed(contactKey, "The contact was put away.")
}
