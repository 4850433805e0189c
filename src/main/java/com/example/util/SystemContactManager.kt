/*
 * Writes the app's contact edits through to the phone's own address book (the system contacts
 * provider): a new contact, a renamed one, a changed number and name, and a deletion. A contact is
 * found by its number through PhoneLookup. Every call needs WRITE_CONTACTS; without it, or when
 * the provider refuses, nothing is written and the call answers false.
 */
package com.example.util

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

object SystemContactManager {
    private const val TAG = "SystemContactManager"

    /** Adds [name] with [phone] unless the address book already holds that number. */
    fun saveContactToSystemPhoneBook(context: Context, name: String, phone: String): Boolean {
        if (!canWrite(context) || phone.isBlank()) return false
        if (findContactId(context, phone) != null) return updateContactNameInSystemPhoneBook(context, phone, name)
        val ops = arrayListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name.trim())
                .build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.trim())
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build(),
        )
        return apply(context, ops)
    }

    fun updateContactNameInSystemPhoneBook(context: Context, phone: String, newName: String): Boolean =
        updateContactDetailsInSystemPhoneBook(context, phone, phone, newName)

    /** Renames the contact that holds [oldPhone] and moves its number to [newPhone]. */
    fun updateContactDetailsInSystemPhoneBook(context: Context, oldPhone: String, newPhone: String, newName: String): Boolean {
        if (!canWrite(context)) return false
        val contactId = findContactId(context, oldPhone) ?: return saveContactToSystemPhoneBook(context, newName, newPhone)
        val ops = arrayListOf<ContentProviderOperation>()
        if (newName.isNotBlank()) {
            rawContactIdWithoutName(context, contactId)?.let { rawContactId ->
                ops += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newName.trim())
                    .build()
            }
            ops += ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                    "${ContactsContract.Data.CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                    arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                )
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, newName.trim())
                .build()
        }
        if (newPhone.isNotBlank() && newPhone != oldPhone) {
            ops += ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                    "${ContactsContract.Data.CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=? AND ${ContactsContract.CommonDataKinds.Phone.NUMBER}=?",
                    arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, storedNumber(context, contactId, oldPhone))
                )
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, newPhone.trim())
                .build()
        }
        return ops.isEmpty() || apply(context, ops)
    }

    fun deleteContactFromSystemPhoneBook(context: Context, phone: String): Boolean {
        if (!canWrite(context)) return false
        val contactId = findContactId(context, phone) ?: return false
        return try {
            val uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
            context.contentResolver.delete(uri, null, null) > 0
        } catch (e: Exception) {
            SafeLog.w(TAG, "The contact could not be deleted from the phone book: ${e.javaClass.simpleName}")
            false
        }
    }

    private fun canWrite(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /** A raw contact of this contact when the contact has no name row yet, else null. */
    private fun rawContactIdWithoutName(context: Context, contactId: Long): Long? =
        try {
            val hasName = context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data._ID),
                "${ContactsContract.Data.CONTACT_ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE),
                null
            )?.use { it.count > 0 } ?: true
            if (hasName) null else context.contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts._ID),
                "${ContactsContract.RawContacts.CONTACT_ID}=?",
                arrayOf(contactId.toString()),
                null
            )?.use { if (it.moveToFirst()) it.getLong(0) else null }
        } catch (e: Exception) {
            null
        }

    private fun findContactId(context: Context, phone: String): Long? {
        if (phone.isBlank()) return null
        return try {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else null
            }
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone book could not be searched: ${e.javaClass.simpleName}")
            null
        }
    }

    /** The number as the phone book stores it for this contact (its formatting may differ). */
    private fun storedNumber(context: Context, contactId: Long, phone: String): String {
        val digits = phone.filter(Char::isDigit)
        return try {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID}=?",
                arrayOf(contactId.toString()),
                null
            )?.use { cursor ->
                var found: String? = null
                while (found == null && cursor.moveToNext()) {
                    val number = cursor.getString(0).orEmpty()
                    if (number.filter(Char::isDigit).takeLast(10) == digits.takeLast(10)) found = number
                }
                found
            } ?: phone
        } catch (e: Exception) {
            phone
        }
    }

    private fun apply(context: Context, ops: ArrayList<ContentProviderOperation>): Boolean =
        try {
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            true
        } catch (e: Exception) {
            SafeLog.w(TAG, "The phone book refused the change: ${e.javaClass.simpleName}")
            false
        }
}
