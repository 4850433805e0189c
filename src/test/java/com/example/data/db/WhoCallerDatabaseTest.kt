/*
 * The app's database as getDatabase builds it under Robolectric (SQLCipher's stand-in over plain
 * SQLite): a new file opens and keeps what its DAOs write, and a file left at schema version 1 is
 * carried up through every migration to the current schema, its rows kept, business contacts
 * included.
 */
package com.example.data.db

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.SmsEntity
import com.example.testutil.FreshInstall
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The plain Application: WhoCallerApplication opens the database in the background at start, which
// would race the version-one file that a test lays down.
@Config(application = android.app.Application::class)
class WhoCallerDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun plainVaultAndNoCachedDatabase() {
        // Robolectric has no key store, so the passphrase vault keeps plain preferences.
        FreshInstall.reset()
        forgetDatabase()
    }

    @After
    fun forgetDatabase() = FreshInstall.closeDatabase()

    @Test
    fun newDatabaseKeepsWhatItsDaosWrite() = runBlocking {
        val db = WhoCallerDatabase.getDatabase(context)
        db.smsDao().insertMessage(SmsEntity(address = "+91 98765 43210", body = "On my way", timestamp = 1_000L))
        db.callLogDao().insertCallLog(
            CallLogEntity(phone = "+919876543210", callerName = "Asha", callType = CallType.OUTGOING, timestamp = 2_000L, durationSeconds = 30)
        )

        // The conversation is found by another spelling of the same number.
        assertEquals(listOf("On my way"), db.smsDao().getMessagesForConversation("9876543210").first().map { it.body })
        assertEquals(listOf(CallType.OUTGOING), db.callLogDao().getAllCallLogsList().map { it.callType })
    }

    @Test
    fun versionOneFileIsCarriedUpThroughTheMigrations() = runBlocking {
        val file = context.getDatabasePath(WhoCallerDatabase.DATABASE_NAME)
        file.parentFile!!.mkdirs()
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL(
                "CREATE TABLE callers (phone TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, " +
                    "isSpam INTEGER NOT NULL DEFAULT 0, spamCategory TEXT, spamCount INTEGER NOT NULL DEFAULT 0, " +
                    "isVerified INTEGER NOT NULL DEFAULT 0, tag TEXT NOT NULL DEFAULT 'Personal', " +
                    "location TEXT NOT NULL DEFAULT 'Unknown Location', carrier TEXT NOT NULL DEFAULT 'Mobile Carrier', " +
                    "avatarUrl TEXT, isContact INTEGER NOT NULL DEFAULT 0, notes TEXT NOT NULL DEFAULT '', " +
                    "isBlocked INTEGER NOT NULL DEFAULT 0)"
            )
            old.execSQL("INSERT INTO callers (phone, name, isContact) VALUES ('9876543210', 'Asha', 1)")
            // business_contacts as MIGRATION_18_19 creates it, holding one contact.
            old.execSQL(
                "CREATE TABLE business_contacts (phone TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL DEFAULT '', " +
                    "company TEXT NOT NULL DEFAULT '', role TEXT NOT NULL DEFAULT '', isLead INTEGER NOT NULL DEFAULT 0, " +
                    "isBusinessContact INTEGER NOT NULL DEFAULT 1, leadStatus TEXT NOT NULL DEFAULT 'NEW', " +
                    "leadValue REAL NOT NULL DEFAULT 0.0, tags TEXT NOT NULL DEFAULT '#Business', notes TEXT NOT NULL DEFAULT '', " +
                    "whatsappInboxCode TEXT NOT NULL DEFAULT '', lastContactedTimestamp INTEGER NOT NULL DEFAULT 0, " +
                    "createdAt INTEGER NOT NULL DEFAULT 0)"
            )
            old.execSQL("INSERT INTO business_contacts (phone, name, company, notes) VALUES ('9876543210', 'Asha', 'Acme', 'Wants tiles')")
            old.version = 1
        }

        val db = WhoCallerDatabase.getDatabase(context)

        assertEquals(listOf("Asha"), db.callerDao().getAllCallersList().map { it.name })
        // The business contact and its notes come through every step.
        assertEquals(listOf("Asha" to "Wants tiles"), db.businessCrmDao().getAllBusinessContactsRawList().map { it.name to it.notes })
        // Tables that later versions added are there and usable.
        db.callLogDao().insertCallLog(CallLogEntity(phone = "9876543210", callerName = "Asha", callType = CallType.INCOMING, timestamp = 5_000L, durationSeconds = 12))
        assertEquals(1, db.callLogDao().getCallLogCount())
    }
}
