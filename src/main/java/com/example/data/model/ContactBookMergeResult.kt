/*
 * Result of a contact-book merge: upserts, phones to delete, rejected count.
 */
package com.example.data.model

data class ContactBookMergeResult(
    val rowsToWrite: List<CallerEntity>,
    val duplicateKeysToRemove: List<String>,
    val rejectedCount: Int,
)
