/*
 * Builds the contact list a screen shows, plus callbacks that edit a phone selection or turn a
 * contact into a lead. ImportPhonebookContactsTask reads stored callers, queries the device
 * phonebook only when none came back, then writes the result to Compose state before clearing the
 * loading flag. The selection classes assign a new set to the shared selectedPhones state rather
 * than mutating it, and HotLeadAdder hands a new BusinessContactEntity to its callback.
 */
package com.example.ui.screens

import android.content.Context
import android.provider.ContactsContract
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.util.SafeLog

/** Loads the saved contacts, falling back to the device phonebook when none are stored. */
class ImportPhonebookContactsTask(
    val db: WhoCallerDatabase,
    val context: Context,
    val phonebookContacts: MutableState<List<CallerEntity>>,
    val isLoading: MutableState<Boolean>,
) {
    suspend fun run() {
        val contacts = ArrayList<CallerEntity>()
        try {
            // A database failure is logged and leaves the list empty, which then triggers the
            // phonebook fallback.
            contacts.addAll(db.callerDao().getAllContactsList())
        } catch (e: Exception) { SafeLog.w("BusinessScreen", "Something in this screen did not work", e) }

        if (contacts.isEmpty()) {
            try {
                context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC",
                )?.use { cursor ->
                    val nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val numIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val seen = HashSet<String>()
                    while (cursor.moveToNext()) {
                        val name = if (nameIdx != -1) cursor.getString(nameIdx) else "Contact"
                        // A missing column or null number becomes an empty string, which the
                        // blank-key check below drops.
                        val phone = (if (numIdx != -1) cursor.getString(numIdx) else "") ?: ""
                        // Duplicates are found by digits and plus signs only, so "+1 (555)
                        // 010-2000" becomes "+15550102000". Because rows are sorted by name, the
                        // alphabetically first name for a number wins.
                        val key = phone.replace(Regex("[^0-9+]"), "")
                        if (key.isNotBlank() && seen.add(key)) contacts.add(CallerEntity(phone = phone, name = name ?: "Contact", isContact = true))
                    }
                }
            } catch (e: Exception) { SafeLog.w("BusinessScreen", "Something in this screen did not work", e) }
        }
        // This runs on every path, so if both sources fail an empty list is still published and
        // loading ends.
        phonebookContacts.value = contacts
        isLoading.value = false
    }
}

/** Toggle a phone number in the current selection. */
class PhoneSelectionToggle(
    val isChecked: Boolean,
    val contact: com.example.data.model.CallerEntity,
    val selectedPhones: androidx.compose.runtime.MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // isChecked is the current state, so a checked number is removed and an unchecked one is
        // added.
        selectedPhones.value = if (isChecked) selectedPhones.value - contact.phone else selectedPhones.value + contact.phone
    }
}

/** Adds or removes the contact's phone number from the selection. */
class PhoneSelectionSwitch(
    val contact: com.example.data.model.CallerEntity,
    val selectedPhones: androidx.compose.runtime.MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Unlike the toggle, this follows the new switch value. Removing a number that is not in
        // the set leaves it unchanged.
        selectedPhones.value = if (checked) selectedPhones.value + contact.phone else selectedPhones.value - contact.phone
    }
}

/** Adds the contact as a hot lead tagged #HotLead. */
class HotLeadAdder(
    val contact: com.example.data.model.CallerEntity,
    val onLeadAdded: (com.example.data.model.BusinessContactEntity) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val lead = com.example.data.model.BusinessContactEntity(
            phone = com.example.util.PhoneNumberNormalizer.normalize(contact.phone),
            name = contact.name,
            isLead = true,
            isBusinessContact = true,
            leadStatus = "HOT",
            tags = if (contact.tag.isBlank()) "#HotLead" else "#HotLead, ${contact.tag}",
        )
        onLeadAdded(lead)
    }
}
