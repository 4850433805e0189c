/*
 * Turns a contact import into rows to write and old duplicate phones to remove. Incoming contacts
 * are filtered, deduplicated by canonical key, and matched to existing rows grouped by the same
 * key, and mergePersonalisation carries user data onto each import.
 */
package com.example.data.model

/**
 * Merges phone-contact imports by canonical phone key without destroying
 * existing personalisation (favorites, block, notes, tags, cached rating).
 */
object ContactBookMerge {

    fun merge(
        existing: List<CallerEntity>,
        incoming: List<CallerEntity>,
    ): ContactBookMergeResult {
        val validated = incoming.filter { ContactKeyRules.isStorableKey(it.phone) }
        // Counts only entries dropped by the storable-key check, while contacts that pass but have
        // an empty key are skipped silently below.
        val rejected = incoming.size - validated.size

        // Insertion order keeps rowsToWrite in the order keys first appear in the import.
        val byIncomingKey = LinkedHashMap<String, CallerEntity>()
        for (contact in validated) {
            val key = ContactKeyRules.canonicalKey(contact.phone)
            if (key.isEmpty()) continue
            // The first contact seen for a key wins.
            if (key !in byIncomingKey) {
                byIncomingKey[key] = contact
            }
        }

        val existingByKey = LinkedHashMap<String, MutableList<CallerEntity>>()
        for (row in existing) {
            val key = ContactKeyRules.canonicalKey(row.phone)
            if (key.isEmpty()) continue
            existingByKey.getOrPut(key) { mutableListOf() }.add(row)
        }

        val rowsToWrite = mutableListOf<CallerEntity>()
        val duplicatesToDelete = mutableListOf<String>()

        for ((key, contact) in byIncomingKey) {
            val group = existingByKey[key] ?: emptyList()
            val primary = group.firstOrNull()
            val merged = mergePersonalisation(contact, group)
            // Writing under the first existing row's phone updates that row, while a new contact
            // is stored under its canonical key.
            val safePhone = primary?.phone ?: key
            rowsToWrite += merged.copy(phone = safePhone)

            // Other rows in the group are listed for deletion unless their phone is blank or
            // matches the primary's, and existing keys absent from the import are untouched.
            for (dup in group.drop(1)) {
                if (dup.phone.isBlank() || dup.phone == primary?.phone) continue
                duplicatesToDelete += dup.phone
            }
        }

        return ContactBookMergeResult(
            rowsToWrite = rowsToWrite,
            duplicateKeysToRemove = duplicatesToDelete.distinct(),
            rejectedCount = rejected,
        )
    }

    private fun mergePersonalisation(
        contact: CallerEntity,
        rows: List<CallerEntity>,
    ): CallerEntity {
        // A contact with no existing row is kept as imported, only flagged as a contact.
        if (rows.isEmpty()) return contact.copy(isContact = true)
        val fav = rows.firstOrNull { it.isFavorite }
        val tag = rows.firstOrNull { it.tag.isNotBlank() }?.tag.orEmpty()
        val notes = rows.firstOrNull { it.notes.isNotBlank() }?.notes.orEmpty()
        // Picks the highest cached rating together with its own count, so ratings of 3.0 from 5
        // and 4.5 from 2 give 4.5 and 2.
        val cachedRating = rows.filter { it.rating > 0f }.maxByOrNull { it.rating }

        return contact.copy(
            isSpam = false,
            isContact = true,
            isFavorite = fav != null,
            favoriteOrder = fav?.favoriteOrder ?: 0,
            isBlocked = rows.any { it.isBlocked },
            tag = tag.ifBlank { contact.tag },
            notes = notes.ifBlank { contact.notes },
            rating = cachedRating?.rating ?: contact.rating,
            ratingsCount = cachedRating?.ratingsCount ?: contact.ratingsCount,
            isVerified = rows.any { it.isVerified } || contact.isVerified,
        )
    }
}
