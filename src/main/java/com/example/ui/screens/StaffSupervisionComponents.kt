/*
 * Builds one contact list from the app's saved callers and the device phonebook, then publishes it
 * into two Compose states. Saved callers are read first, so when both sources share a normalized
 * number, the saved entry is kept and the phonebook row is skipped. Each source is read in its own
 * try block, so if one fails, the other's contacts still make up the result.
 */
package com.example.ui.screens

import android.content.Context
import android.provider.ContactsContract
import androidx.compose.runtime.MutableState
import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.flow.first

/**
 * Loads the saved contacts plus (best-effort) the device phonebook, normalized and de-duplicated.
 */
internal suspend fun loadStaffContacts(
    context: Context,
    contactsList: MutableState<List<CallerEntity>>,
    isLoading: MutableState<Boolean>
) {
    val loadedContacts = mutableListOf<CallerEntity>()
    // Both passes share this set. add returns false for a number already seen, which drops the
    // later duplicates.
    val seenPhones = mutableSetOf<String>()

    try {
        val dao = com.example.data.db.WhoCallerDatabase.getDatabase(context).callerDao()
        // first() takes one snapshot of the contacts flow instead of collecting later updates.
        val saved = dao.getContacts().first()
        saved.take(5000).forEach { contact ->
            val normalized = PhoneNumberNormalizer.normalize(contact.phone)
            if (normalized.isNotBlank() && seenPhones.add(normalized)) {
                loadedContacts += contact.copy(phone = normalized)
            }
        }
    } catch (e: Exception) {
        com.example.util.SafeLog.w("StaffSupervision", "Saved contacts could not be read; the phonebook is used instead")
    }

    try {
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null, null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            var count = 0
            // count rises for every row read, including skipped blank or duplicate ones, so the
            // 5000 cap limits rows scanned rather than contacts added.
            while (cursor.moveToNext() && count < 5000) {
                val name = (if (nameIndex != -1) cursor.getString(nameIndex) else null) ?: "Contact"
                // A missing column gives an empty phone, and the row is added only if
                // normalization yields a non-blank number.
                val phone = (if (phoneIndex != -1) cursor.getString(phoneIndex) else null) ?: ""
                val normalized = PhoneNumberNormalizer.normalize(phone)
                if (normalized.isNotBlank() && seenPhones.add(normalized)) {
                    loadedContacts.add(
                        CallerEntity(
                            phone = normalized,
                            name = name,
                            isContact = true
                        )
                    )
                }
                count++
            }
        }
    } catch (e: Exception) {
        com.example.util.SafeLog.w("StaffSupervision", "The phonebook could not be read; the saved contacts are used instead")
    }

    // This runs even when both reads failed, which gives an empty list. The list is set before the
    // loading flag is cleared.
    contactsList.value = loadedContacts.sortedBy { it.name.lowercase() }
    isLoading.value = false
}
