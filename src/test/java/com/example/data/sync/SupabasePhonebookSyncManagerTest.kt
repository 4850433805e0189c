/*
 * The phone book's trip to the account's shared contact directory and back, against the backend
 * stand-in: with the agreement to share contacts, the system phone book is uploaded and a restore
 * files its people as callers; without the agreement nothing leaves the phone. The contacts
 * provider is a stand-in holding two people, since Robolectric has none.
 */
package com.example.data.sync

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.standin.StandInBackendRule
import com.example.testutil.FreshInstall
import com.example.util.BackupConsentRequiredException
import com.example.util.SessionAuthManager
import com.example.util.signupWithEmailAndPassword
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupabasePhonebookSyncManagerTest {
    @get:Rule val stand = StandInBackendRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    class PhoneBook : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(p!!).apply {
                addRow(arrayOf("Lena Patel", "Lena Patel", "+1 555 555 0101", "+15555550101", null))
                addRow(arrayOf("Omar Haddad", "Omar Haddad", "+1 555 555 0104", "+15555550104", null))
            }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    /** The restore opened the database; it is closed so the next test opens its own. */
    @After
    fun closeDatabase() = FreshInstall.closeDatabase()

    @Test
    fun thePhoneBookTravelsOnlyWithConsentAndIsRestoredAsCallers() = runBlocking {
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        SessionAuthManager.signupWithEmailAndPassword("Asha Rao", "+91 98765 43210", "asha@example.org", "secret-1", context) { _, _ -> }

        assertTrue(SupabasePhonebookSyncManager.uploadAllPhonebookContacts(context).exceptionOrNull() is BackupConsentRequiredException)

        context.getSharedPreferences("venom_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("contacts_backup_consent_granted", true)
            .putString("contacts_backup_consent_scope", "CONTACTS")
            .commit()
        assertEquals(2, SupabasePhonebookSyncManager.uploadAllPhonebookContacts(context).getOrThrow())
        assertEquals(2, SupabasePhonebookSyncManager.restoreContactBookFromSupabase(context).getOrThrow())
        val names = WhoCallerDatabase.getDatabase(context).callerDao().getAllCallersList().map { it.name }
        assertTrue(names.containsAll(listOf("Lena Patel", "Omar Haddad")))
    }
}
