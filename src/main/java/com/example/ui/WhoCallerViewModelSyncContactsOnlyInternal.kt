/*
 * Reads every phone row from the device contacts provider and turns each number into one key: the
 * normalized form, or the regex-stripped raw number as a fallback. It picks a display name for
 * each row and builds one contact entity per distinct key. Each new entity goes into the fast
 * cache as it is read. After the cursor is closed, the whole list is upserted through the
 * repository in one call, while the loading flag stays raised for the duration.
 */
package com.example.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract

import androidx.core.content.ContextCompat

import com.example.data.model.CallerEntity
import com.example.util.ContactsDisclosureConsent
import com.example.util.FastCacheManager
import com.example.util.PhoneNumberNormalizer
import com.example.util.SafeLog

suspend fun WhoCallerViewModel.syncContactsOnlyInternal(context: Context) {
        // Returns before the loading flag is set, so without consent the flag is never touched.
        if (!ContactsDisclosureConsent.isAccepted(context)) return
        _isContactsLoading.value = true
        try {
            // This return sits inside the try, so the finally block still clears the loading flag.
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_CONTACTS
                ) != PackageManager.PERMISSION_GRANTED
            ) return

            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
            )
            // A failed query is logged and becomes a null cursor, so the loop is skipped and
            // nothing is upserted.
            val cursor = try {
                context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection, null, null, null
                )
            } catch (e: Exception) {
                SafeLog.w("WhoCallerViewModel", "Fast contacts query failed: ${e.message}")
                null
            }

            val entities = mutableListOf<CallerEntity>()
            // Deduplicates by the final key: the first row seen for a number wins, and later rows
            // with the same key are dropped even if their name or photo differs.
            val seenNumbers = mutableSetOf<String>()
            cursor?.use {
                // getColumnIndex returns -1 for an absent column, so every read below checks the
                // index first and treats a missing column as null.
                val nameIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                val nameFallbackIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY)
                val numberIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val normalizedIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                val photoIdx = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)

                while (it.moveToNext()) {
                    // Prefer the stored number; fall back to the normalized one when it is missing
                    var rawNumber = if (numberIdx >= 0) it.getString(numberIdx) else null
                    if (rawNumber == null) {
                        rawNumber = if (normalizedIdx >= 0) it.getString(normalizedIdx) else null
                    }

                    // Use the normalized number when possible, else the digits-only form
                    var cleanNumber = if (rawNumber != null) {
                        WhoCallerViewModel.CLEAN_DIGITS_PLUS_REGEX.replace(rawNumber, "")
                    } else ""
                    // The normalizer result replaces the stripped number only when it is
                    // non-blank, so a number it cannot handle keeps its stripped form.
                    if (!rawNumber.isNullOrBlank()) {
                        val e164 = PhoneNumberNormalizer.normalize(rawNumber)
                        if (e164.isNotBlank()) {
                            cleanNumber = e164
                        }
                    }

                    // Rows whose number is null or strips to nothing are skipped entirely.
                    if (cleanNumber.isNotBlank()) {
                        var name = if (nameIdx >= 0) it.getString(nameIdx) else null
                        if (name.isNullOrBlank()) {
                            name = if (nameFallbackIdx >= 0) it.getString(nameFallbackIdx) else null
                        }
                        if (name.isNullOrBlank()) {
                            name = ""
                        }
                        // Clean the contact name; keep the trimmed original if nothing is left
                        val cleanedName = PhoneNumberNormalizer.cleanCallerName(name)
                        // If cleaning leaves nothing, the trimmed original is kept, and a row with
                        // no name at all ends up with an empty string.
                        name = if (cleanedName.isBlank()) name.trim() else cleanedName
                        val uriString = if (photoIdx >= 0) it.getString(photoIdx) else null

                        if (seenNumbers.add(cleanNumber)) {
                            val entity = CallerEntity(
                                phone = cleanNumber,
                                name = name,
                                isContact = true,
                                avatarUrl = uriString
                            )
                            entities.add(entity)
                            // Also keep the contact in the fast cache
                            FastCacheManager.putContact(entity)
                        }
                    }
                }
            }

            // A query that failed or returned no usable rows does not reach the repository.
            if (entities.isNotEmpty()) {
                repository.upsertContactsFromPhonebook(entities)
            }
        } catch (e: Exception) {
            SafeLog.w("WhoCallerViewModel", "Fast contacts-only sync error: ${e.message}")
        } finally {
            // Runs on every exit after the flag was set, including the permission return and
            // caught errors.
            _isContactsLoading.value = false
        }
    }
