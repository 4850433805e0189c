/*
 * Builds the displayed contact list by merging the given rows with cached device contacts,
 * deduplicated by canonical phone key. Fast-cache names replace stale ones, and deleted rows are
 * filtered out. ContactListRows.visible makes the final selection in both the merged path and the
 * path with no cache.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity
import com.example.util.ContactListRows
import com.example.util.ContactPhoneKeys
import com.example.util.FastCacheManager

/** The rows the list draws: the given contacts merged with the cached device
 * contacts by canonical phone key, with fresher fast-cache names applied and
 * deleted rows dropped.
 */
private suspend fun mergedContacts(
    contacts: List<CallerEntity>,
    removedKeys: Set<String>
): List<CallerEntity> {
    val deviceContacts = FastCacheManager.getAllContactsCached()
    // With an empty cache nothing is keyed, so rows with blank canonical keys and rows sharing a
    // number survive here, while the merged path drops or collapses them.
    if (deviceContacts.isEmpty()) {
        // No cached device contacts: drop deleted rows and apply fresher names.
        return contacts
            .filterNot { ContactsScreenRowPolicy.isDeleted(it, removedKeys) }
            .map { row ->
                val fastName = FastCacheManager.getFastName(row.phone)
                if (fastName != null && fastName.isNotBlank() && fastName != row.name) {
                    row.copy(name = fastName)
                } else row
            }
            .let(ContactListRows::visible)
    }
    // Key every row by its canonical number; the given contacts go in first,
    // then the cached ones fill the gaps.
    val byKey = LinkedHashMap<String, CallerEntity>(
        contacts.size + deviceContacts.size,
    )
    for (c in contacts) {
        val fastName = FastCacheManager.getFastName(c.phone)
        val entry = if (fastName != null && fastName.isNotBlank() && fastName != c.name) {
            c.copy(name = fastName)
        } else c
        val key = ContactPhoneKeys.canonicalKey(entry.phone)
        // Rows with a blank canonical key are skipped. A later given row with the same key
        // overwrites an earlier one but keeps the earlier one's place in the LinkedHashMap order.
        if (key.isNotBlank()) byKey[key] = entry
    }
    for (c in deviceContacts) {
        val fastName = FastCacheManager.getFastName(c.phone)
        val entry = if (fastName != null && fastName.isNotBlank() && fastName != c.name) {
            c.copy(name = fastName)
        } else c
        val key = ContactPhoneKeys.canonicalKey(entry.phone)
        if (key.isBlank()) continue
        // Given rows win over cached ones, and a cached row only adds its name when the existing
        // row carries none.
        val existing = byKey[key]
        when {
            // Nothing under this key yet: add the cached row.
            existing == null -> byKey[key] = entry
            // The cached row has a name and the existing one doesn't: keep the
            // existing row and take the name.
            entry.name.isNotBlank() &&
                ContactListRows.carriesAName(entry) &&
                !ContactListRows.carriesAName(existing) ->
                byKey[key] = existing.copy(name = entry.name)
            // Otherwise leave the existing row.
            else -> {}
        }
    }
    return byKey.values
        .filterNot { ContactsScreenRowPolicy.isDeleted(it, removedKeys) }
        .let(ContactListRows::visible)
}
