/*
 * Builds the contact list for a tag and keeps it in step with unsaved local edits. ALL reads
 * ownBook; any other tag reads the repository query through settledBook. A change in the contacts
 * or in any of the three optimistic flows reruns the merge and emits a new list.
 */
package com.example.ui

import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun WhoCallerViewModel.emitContacts(
    collector: FlowCollector<List<CallerEntity>>,
    tag: String
): Unit {
    val rawContacts = if (tag == "ALL")
        ownBook
    else
        settledBook(repository.getContactsByTag(tag))

    collector.emitAll(
        combine(
            rawContacts,
            _optimisticNameOverrides,
            _optimisticDeletedPhones,
            _optimisticAddedContacts
        ) { contacts, nameOverrides, deletedPhones, addedContacts ->
            // Áp dụng các thay đổi lạc quan chưa được lưu lên danh bạ
            val visible = contacts
                .filter { it.phone !in deletedPhones }
                .map { contact -> nameOverrides[contact.phone]?.let { contact.copy(name = it) } ?: contact }
            // Deletions are applied before additions. An added contact whose phone is also in
            // deletedPhones therefore still appears, while one matching a visible number in any
            // spelling is dropped in favour of the stored entry. A tag's list takes only the added
            // contacts that carry that tag.
            visible + addedContacts.filter { added ->
                (tag == "ALL" || added.tag.split(",").any { it.trim().equals(tag, ignoreCase = true) }) &&
                    visible.none { PhoneNumberNormalizer.isSameNumber(it.phone, added.phone) }
            }
        }
    )
}
