/*
 * Stores a caller tag under both the given and the normalized phone number.
 */
package com.example.ui.screens

internal suspend fun saveCallerTag(db: com.example.data.db.WhoCallerDatabase, phone: String, selectedTag: String) {
    db.callerDao()
        .updateCallerTag(phone, selectedTag)
    // The second update reaches rows keyed by the normalized form; if normalizing changes nothing,
    // the same row is written twice.
    val normalized =
        com.example.util.PhoneNumberNormalizer.normalize(
            phone
        )
    db.callerDao()
        .updateCallerTag(
            normalized,
            selectedTag
        )
}
