/*
 * Immutable directory entry, including who added it, when, and whether it can be archived.
 */
package com.example.data.api

data class FamilyDirectoryContact(
    val contactKey: String,
    val displayName: String,
    val phone: String,
    val addedByName: String,
    val addedAtMillis: Long,
    val canArchive: Boolean
)
