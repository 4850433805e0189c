/*
 * Loads contacts for a bulk-import list, first from the local database's caller DAO and, only if
 * that gives nothing, from the device phonebook, keeping one row per normalized number. Results go
 * into two Compose states shared with the UI: the list is set first, then the loading flag is
 * cleared. Failures in either source are logged and swallowed, so load always ends by publishing a
 * list, which may be empty.
 */
package com.example.ui.screens

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds
import androidx.compose.runtime.MutableState
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlin.io.use

internal class BulkImportContactsLoader(
    private val context: Context,
    private val phonebookContacts: MutableState<List<CallerEntity>>,
    private val isLoading: MutableState<Boolean>,
) {
    suspend fun load() {
        val contactsList = mutableListOf<CallerEntity>()

        try {
            // If the database throws, contactsList stays empty, which sends control to the
            // phonebook fallback below.
            val db = WhoCallerDatabase.getDatabase(context)
            contactsList.addAll(db.callerDao().getAllContactsList())
        } catch (e: Exception) {
            SafeLog.w("BusinessScreen", "Something in this screen did not work", e)
        }

        // Nothing stored locally yet: read the device phonebook instead.
        if (contactsList.isEmpty()) {
            try {
                val cursor =
                    context.contentResolver.query(
                        CommonDataKinds.Phone.CONTENT_URI,
                        arrayOf(CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER),
                        null,
                        null,
                        "${CommonDataKinds.Phone.DISPLAY_NAME} ASC",
                    )
                // use closes the cursor even if a read throws; a null cursor skips the loop,
                // leaving the list empty.
                cursor?.use { androidCursor ->
                    val nameIndex = androidCursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME)
                    // getColumnIndex returns -1 for an absent column, which the reads below
                    // replace with fallback values.
                    val phoneIndex = androidCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)
                    // Normalized numbers already added, so each number appears once.
                    val seen = hashSetOf<String>()

                    while (androidCursor.moveToNext()) {
                        // A missing name column gives "Contact", and a null name is swapped for
                        // "Contact" when the entity is built.
                        val name =
                            if (nameIndex != -1) androidCursor.getString(nameIndex) else "Contact"
                        val rawPhone =
                            if (phoneIndex != -1) androidCursor.getString(phoneIndex) ?: "" else ""
                        val normalized = PhoneNumberNormalizer.normalize(rawPhone)

                        // Rows are sorted by name, so when two rows normalize to the same number,
                        // only the first by name is kept; a blank normalized number drops the row.
                        if (normalized.isNotBlank() && seen.add(normalized)) {
                            // The raw number is stored, not the normalized one.
                            contactsList.add(
                                CallerEntity(
                                    phone = rawPhone,
                                    name = name ?: "Contact",
                                    isContact = true,
                                ),
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                SafeLog.w("BusinessScreen", "Something in this screen did not work", e)
            }
        }

        // The list is published before isLoading turns false, so the UI never sees loading
        // finished with the list still unset.
        phonebookContacts.value = contactsList
        isLoading.value = false
    }
}
