/*
 * Saving a contact to the phone book: without WRITE_CONTACTS nothing is written; with it one raw
 * contact is inserted with its name and number. The contacts provider is a recording stand-in,
 * since Robolectric has none.
 */
package com.example.util

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemContactManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    class RecordingContactsProvider : ContentProvider() {
        val inserted = mutableListOf<ContentValues>()
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.PhoneLookup._ID))
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            inserted += ContentValues(values)
            return ContentUris.withAppendedId(uri, inserted.size.toLong())
        }
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun savesNameAndNumberOnlyWithPermission() {
        val provider = Robolectric.setupContentProvider(RecordingContactsProvider::class.java, ContactsContract.AUTHORITY)
        assertFalse(SystemContactManager.saveContactToSystemPhoneBook(app, "Asha Rao", "+919876543210"))
        assertTrue(provider.inserted.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS)
        assertTrue(SystemContactManager.saveContactToSystemPhoneBook(app, " Asha Rao ", "+919876543210"))
        assertEquals(3, provider.inserted.size)
        assertEquals("Asha Rao", provider.inserted[1].getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
        assertEquals("+919876543210", provider.inserted[2].getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER))
        assertEquals(1L, provider.inserted[2].getAsLong(ContactsContract.Data.RAW_CONTACT_ID))
    }
}
