/*
 * Suspending list, add and archive operations on a contact directory, each answering with a
 * FamilyDirectoryResult.
 */
package com.example.data.api

interface FamilyDirectoryClient {
    suspend fun listContacts(): FamilyDirectoryResult
    suspend fun addContact(displayName: String, phone: String): FamilyDirectoryResult
    suspend fun archiveContact(contactKey: String): FamilyDirectoryResult
}
