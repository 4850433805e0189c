/*
 * Queries the contacts provider for each phone row's display name and number, sorted by display
 * name ascending. Each number is normalised, and only the first row per normalised number is kept.
 * Both Compose states are written once, after the query has finished or failed. A missing contacts
 * permission surfaces as an exception from the query and takes the catch path.
 */
package com.example.ui.screens

import android.content.Context
import android.provider.ContactsContract

import androidx.compose.runtime.MutableState

import com.example.ui.components.TronConsoleNotifier
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog

/**
 * Loads the device phone-book contacts shown in the phone picker as
 * (display name, normalised number) pairs, one per normalised number.
 *
 * If reading the phone book fails, the failure is logged and the user is
 * notified; it never closes the picker. [isLoading] drops either way.
 */
suspend fun loadPhonebookContacts(
    context: Context,
    phonebookContacts: MutableState<List<Pair<String, String>>>,
    isLoading: MutableState<Boolean>,
) {
    val contacts = mutableListOf<Pair<String, String>>()
    try {
        val cursor = context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            null, null, "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
        )
        // A null cursor adds no rows, so an empty list is published. The use block closes the
        // cursor even if reading throws.
        cursor?.use { c ->
            val nameIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val seen = mutableSetOf<String>()
            while (c.moveToNext()) {
                // A missing column (index -1) or a null value becomes an empty string. Numbers
                // that end up blank are dropped by the check below.
                val name = if (nameIdx != -1) c.getString(nameIdx) ?: "" else ""
                val number = if (numIdx != -1) c.getString(numIdx) ?: "" else ""
                val norm = PhoneNumberNormalizer.normalize(number)
                // seen.add returns false for a repeat, so only the first row per normalised number
                // survives. For example, rows "Ann" and "Bob" with numbers that normalise to the
                // same string keep only "Ann", because of the ascending sort.
                if (norm.isNotBlank() && seen.add(norm)) {
                    contacts.add(Pair(name.ifBlank { "Contact" }, norm))
                }
            }
        }
    } catch (e: Exception) {
        // Only the exception type is logged, never its message.
        SafeLog.w("CrmEnquiry", "The phone book could not be read (${e.javaClass.simpleName})")
        // Non-fatal: the contacts read so far are still published below.
        TronConsoleNotifier.notify(context, "Could not read your contacts right now.")
    }
    phonebookContacts.value = contacts
    isLoading.value = false
}
