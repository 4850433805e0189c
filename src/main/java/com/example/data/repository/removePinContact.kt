/*
 * Removes every pinned-contact entry that matches one phone number, then writes the smaller set
 * back.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.MutablePreferences
import com.example.data.repository.UserPreferencesRepository.Keys
import com.example.util.PhoneNumberNormalizer

internal fun MutablePreferences.removePinContact(normalized: String, rawClean: String, phone: String) {
    // A missing set counts as empty, so the write below then stores an empty set.
    val pinned = (this[Keys.PINNED_CONTACTS_SET] ?: emptySet()).toMutableSet()
    // An entry is dropped if it equals either given form, normalizes to the normalized form, or
    // isSameNumber matches it against the phone.
    pinned.removeAll { candidate ->
        candidate == normalized ||
            candidate == rawClean ||
            PhoneNumberNormalizer.normalize(candidate) == normalized ||
            PhoneNumberNormalizer.isSameNumber(candidate, phone)
    }
    this[Keys.PINNED_CONTACTS_SET] = pinned
}
