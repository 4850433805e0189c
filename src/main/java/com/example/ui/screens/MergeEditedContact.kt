/*
 * Replaces every merged-list entry whose phone matches the edited contact's, exactly or by
 * normalized comparison, with the updated contact.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer

fun mergeEditedContact(
    mergedContacts: MutableState<List<CallerEntity>>,
    contactToEdit: CallerEntity,
    updatedEntity: CallerEntity
) {
    mergedContacts.value = mergedContacts.value.map {
        // Several matching entries all become the same updated contact.
        if (it.phone == contactToEdit.phone || PhoneNumberNormalizer.isSameNumber(it.phone, contactToEdit.phone)) {
            updatedEntity
        } else {
            it
        }
    }
}
