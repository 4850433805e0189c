/*
 * Implements the store as reads of the repository's contact flow around its upsert, taking only
 * the first emitted list each time.
 */
package com.example.ui.coordinators

import com.example.data.model.CallerEntity
import com.example.data.repository.WhoCallerRepository
import kotlinx.coroutines.flow.first

/**
 * [ContactsLocalStore] backed by the app's repository.
 *
 * The write-back is the repository's own merge
 * ([WhoCallerRepository.upsertContactsFromPhonebook]). The result is then read
 * back from the contact list itself, so it reports what the contact list
 * actually is after the refresh.
 */
class RepositoryContactsLocalStore(
    private val repository: WhoCallerRepository,
) : ContactsLocalStore {

    override suspend fun load(): List<CallerEntity> =
        repository.contacts.first()

    override suspend fun save(phonebook: List<CallerEntity>): List<CallerEntity> {
        repository.upsertContactsFromPhonebook(phonebook)
        // Read back after the upsert, so the refresher's added count reflects what the repository
        // kept, not the incoming phone book.
        return repository.contacts.first()
    }
}
