/*
 * Reads every phone-number row of the system contacts provider and turns each usable row into a
 * CallerEntity keyed by a normalized number. read() runs the query and turns any thrown exception
 * or a null cursor into a null result, which the refresher reports as an unreadable phone book.
 * Otherwise the cursor is drained on the IO dispatcher by readAll, which closes it, and the rows
 * are collapsed per person by the shared rules.
 */
package com.example.ui.coordinators

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import com.example.data.model.CallerEntity
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [ContactsPhonebookReader] backed by the device's phone book
 * ([ContactsContract.CommonDataKinds.Phone]).
 *
 * The phone book is read one row per phone number; rows without a usable
 * phone number are skipped, and the rest are collapsed by
 * [ContactsRefreshRules.oneRowPerPerson].
 */
class SystemContactsPhonebookReader(
    private val appContext: Context,
) : ContactsPhonebookReader {

    private companion object {
        const val TAG = "SystemContactsPhonebook"
    }

    /**
     * Null and empty differ: null means the phone book could not be queried, while an empty list
     * means it was read but held no usable numbers.
     */
    override suspend fun read(): List<CallerEntity>? {
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
        )

        // Only the query is guarded here; an exception thrown while reading rows inside
        // withContext reaches the caller.
        val cursor = try {
            appContext.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                null,
            )
        } catch (e: SecurityException) {
            // The permission was withdrawn
            SafeLog.w(TAG, "The phone book could not be read: the permission was withdrawn")
            null
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone book could not be read: ${e.message}")
            null
        }

        if (cursor == null) {
            // Either the query failed or the provider returned no cursor
            SafeLog.w(TAG, "The phone book could not be read: the phone book did not answer")
            return null
        }

        return withContext(Dispatchers.IO) {
            ContactsRefreshRules.oneRowPerPerson(cursor.readAll())
        }
    }

    /**
     * One record per usable phone row. The cursor is closed in this function.
     */
    private fun Cursor.readAll(): List<CallerEntity> {
        val rows = mutableListOf<CallerEntity>()
        // use closes the cursor even if a row throws.
        use { phoneCursor ->
            val nameIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val primaryNameIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY)
            val numberIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val normalizedIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
            val photoIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)

            while (phoneCursor.moveToNext()) {
                // NORMALIZED_NUMBER is read only when NUMBER is null or its column is missing; a
                // blank but non-null NUMBER is not replaced, and its row is skipped below.
                val rawNumber =
                    (if (numberIndex >= 0) phoneCursor.getString(numberIndex) else null)
                        ?: (if (normalizedIndex >= 0) phoneCursor.getString(normalizedIndex) else null)
                if (rawNumber.isNullOrBlank()) continue

                val cleanNumber = ContactsRefreshRules.cleanPhone(rawNumber)
                // A row whose number cleans to an empty string is dropped as well.
                if (cleanNumber.isBlank()) continue

                val normalizedForMatch = PhoneNumberNormalizer.normalize(rawNumber)
                // When normalization yields blank, the cleaned number becomes the key, so every
                // kept row has a non-blank number.
                val effectiveNumber = normalizedForMatch.ifBlank { cleanNumber }

                // Name preference: the display name, then the primary display
                // name, then the formatted number
                val displayName =
                    (if (nameIndex >= 0) phoneCursor.getString(nameIndex) else null)?.takeIf { it.isNotBlank() }
                        ?: (if (primaryNameIndex >= 0) phoneCursor.getString(primaryNameIndex) else null)?.takeIf { it.isNotBlank() }
                        ?: PhoneNumberNormalizer.formatDisplay(cleanNumber)
                // If cleaning strips the whole name, the trimmed original name is used instead.
                val name = PhoneNumberNormalizer.cleanCallerName(displayName).ifBlank { displayName.trim() }

                // Null when the column is absent or the contact has no thumbnail.
                val photoUri = if (photoIndex >= 0) phoneCursor.getString(photoIndex) else null

                // Only the number, name and photo URI vary between rows; every other field gets
                // the same constant for each phone-book record.
                rows.add(
                    CallerEntity(
                        effectiveNumber,
                        name,
                        false,
                        null,
                        0,
                        false,
                        "",
                        "",
                        "",
                        photoUri,
                        true,
                        false,
                        0,
                        "",
                        false,
                        0.0f,
                        0,
                    ),
                )
            }
        }
        // Still one entry per phone row, so a contact with two numbers yields two entries here
        // before oneRowPerPerson runs.
        return rows
    }
}
