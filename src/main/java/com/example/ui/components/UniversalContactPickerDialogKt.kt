/*
 * Builds one deduplicated contact list for a picker from the app's own database and the device
 * address book, then publishes it to Compose state. The database is read first, so when a
 * normalized number appears in both sources, the database entry is the one kept. Each source has
 * its own try block, so if one source throws, the other still adds its contacts. The merged list
 * is sorted by lowercased name before isLoading is cleared.
 */
package com.example.ui.components

import android.content.Context
import android.provider.ContactsContract
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer

internal suspend fun loadContacts(
    context: Context,
    contactsList: MutableState<List<CallerEntity>>,
    isLoading: MutableState<Boolean>
) {
    val tempContacts = mutableListOf<CallerEntity>()
    // Holds the normalized numbers already taken; add returns false for a repeat, which skips that
    // contact.
    val tempPhones = hashSetOf<String>()

    // 1. Local Contacts from whoCaller Database
    try {
        val db = WhoCallerDatabase.getDatabase(context)
        db.callerDao().getAllContactsList().forEach { contact ->
            val normPhone = PhoneNumberNormalizer.normalize(contact.phone)
            if (normPhone.isNotBlank() && tempPhones.add(normPhone)) {
                // The stored phone is swapped for its normalized form so entries from both sources
                // compare equally.
                tempContacts.add(contact.copy(phone = normPhone))
            }
        }
    } catch (e: Exception) {
        com.example.util.SafeLog.w("UniversalContactPickerDialog", "Something in this part did not work", e)
    }

    // 2. Android Native Address Book Contacts
    try {
        val cursor = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null,
            null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
        )
        cursor?.use {
            val nameIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val phoneIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (it.moveToNext()) {
                // A missing column or null name falls back to "Contact".
                val name = if (nameIdx != -1) it.getString(nameIdx) ?: "Contact" else "Contact"
                // A missing or null number becomes empty and is dropped by the blank check if it
                // normalizes to blank.
                val rawPhone = if (phoneIdx != -1) it.getString(phoneIdx) ?: "" else ""
                val normPhone = PhoneNumberNormalizer.normalize(rawPhone)
                if (normPhone.isNotBlank() && tempPhones.add(normPhone)) {
                    tempContacts.add(
                        CallerEntity(
                            phone = normPhone,
                            name = name,
                            isContact = true
                        )
                    )
                }
            }
        }
    } catch (e: Exception) {
        com.example.util.SafeLog.w("UniversalContactPickerDialog", "Something in this part did not work", e)
    }

    // Locale.ROOT keeps the order the same on every device, e.g. "bob" sorts before "Carl".
    contactsList.value = tempContacts.sortedBy { it.name.lowercase(java.util.Locale.ROOT) }
    // Cleared after the list is set, so the list is already in place when isLoading turns false.
    isLoading.value = false
}
