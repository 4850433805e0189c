/*
 * Builds and owns the single encrypted Room database for callers, call and message logs, CRM,
 * family and staff data, and carries every older schema version forward to the current one.
 * getDatabase loads SQLCipher and fetches the passphrase. It converts a plain-text file or sets
 * aside an unreadable one, then builds Room with the migration chain and a factory that sets a
 * busy timeout on every connection. Once built, the instance is cached in INSTANCE and three
 * one-shot data repairs are launched, each recorded by a flag in the whocaller_rules preferences.
 * openWaitingForTheLock and clearAllUserData both reach the database through getDatabase, so they
 * share that one instance.
 */
package com.example.data.db

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabaseLockedException
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.example.data.dao.BusinessCrmDao
import com.example.data.dao.CallAlarmDao
import com.example.data.dao.CallLogAggregateDao
import com.example.data.dao.CallLogDao
import com.example.data.dao.CallerDao
import com.example.data.dao.ContactTagDao
import com.example.data.dao.EnquiryDao
import com.example.data.dao.MarketingTemplateDao
import com.example.data.dao.MessageTemplateDao
import com.example.data.dao.NetworkingDao
import com.example.data.dao.ParentalDao
import com.example.data.dao.PersonalChatDao
import com.example.data.dao.PhoneCommentDao
import com.example.data.dao.SignInAttemptDao
import com.example.data.dao.SmsDao
import com.example.data.dao.SpamReportDao
import com.example.data.dao.StaffDeviceDao
import com.example.data.dao.WhatsAppBusinessDao
import com.example.data.dao.WhatsAppCallDao
import com.example.security.SignInAttemptCamera
import com.example.util.SafeLog
import com.example.util.SecurePreferencesVault
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteDatabaseHook
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * Room generates the concrete subclass. Each accessor below returns the DAO bound to the one
 * instance from getDatabase, so all DAOs share its connections and transactions.
 */
abstract class WhoCallerDatabase : RoomDatabase() {
    abstract fun callerDao(): CallerDao
    abstract fun callLogDao(): CallLogDao
    abstract fun smsDao(): SmsDao
    abstract fun parentalDao(): ParentalDao
    abstract fun callAlarmDao(): CallAlarmDao
    abstract fun whatsAppBusinessDao(): WhatsAppBusinessDao
    abstract fun marketingTemplateDao(): MarketingTemplateDao
    abstract fun contactTagDao(): ContactTagDao
    abstract fun businessCrmDao(): BusinessCrmDao
    abstract fun staffDeviceDao(): StaffDeviceDao
    abstract fun spamReportDao(): SpamReportDao
    abstract fun phoneCommentDao(): PhoneCommentDao
    abstract fun whatsAppCallDao(): WhatsAppCallDao
    abstract fun personalChatDao(): PersonalChatDao
    abstract fun enquiryDao(): EnquiryDao
    abstract fun networkingDao(): NetworkingDao
    abstract fun signInAttemptDao(): SignInAttemptDao
    abstract fun messageTemplateDao(): MessageTemplateDao
    abstract fun callLogAggregateDao(): CallLogAggregateDao

    /**
     * Everything here is static: the migrations, the cached instance and the helpers that build
     * it. A migration object's body is only read when Room runs it, after the companion has
     * finished initialising, so one migration may call another declared further down.
     */
    companion object {
        /**
         * Names the file that the carry-over inspects through getDatabasePath.
         * Room.databaseBuilder repeats the same text as a literal, and the two must stay equal or
         * the carry-over would check a different file from the one Room opens.
         */
        const val DATABASE_NAME = "whocaller_db"

        /** How long an open handle waits on a held lock, in milliseconds. */
        const val BUSY_TIMEOUT_MS: Long = 10_000

        /** Key recording that positive scores have been made honest from their reviews. */
        private const val SCORES_MADE_HONEST = "scores_made_honest_from_reviews"

        /** Key recording that the call log list has its own index available. */
        private const val CALL_LOG_COVERED = "call_log_answered_from_one_index"

        /** Key recording that persisted rules have been written to their canonical key. */
        private const val CALLERS_CANONICALISED = "callers_canonicalised_under_their_key"

        /** Pause between attempts in [openWaitingForTheLock] while the database is locked. */
        private const val OPEN_RETRY_WAIT_MS: Long = 250

        /** How many times a locked database is tried before the failure is reported. */
        private const val OPEN_ATTEMPTS = 6

        /**
         * The [CoroutineScope] used to run database operation using coroutines.
         * A SupervisorJob ensures that if a coroutine fails, it does not cancel the siblings.
         */
        val applicationScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        /** The single open database, once it has been built. */
        @Volatile
        private var INSTANCE: WhoCallerDatabase? = null

        /**
         * Brings a version 1 file up by creating the five base tables with IF NOT EXISTS, so the
         * step also succeeds when some of them are already present.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. Create callers table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS callers (
                        phone TEXT NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        isSpam INTEGER NOT NULL DEFAULT 0,
                        spamCategory TEXT,
                        spamCount INTEGER NOT NULL DEFAULT 0,
                        isVerified INTEGER NOT NULL DEFAULT 0,
                        tag TEXT NOT NULL DEFAULT 'Personal',
                        location TEXT NOT NULL DEFAULT 'Unknown Location',
                        carrier TEXT NOT NULL DEFAULT 'Mobile Carrier',
                        avatarUrl TEXT,
                        isContact INTEGER NOT NULL DEFAULT 0,
                        isFavorite INTEGER NOT NULL DEFAULT 0,
                        favoriteOrder INTEGER NOT NULL DEFAULT 0,
                        notes TEXT NOT NULL DEFAULT '',
                        isBlocked INTEGER NOT NULL DEFAULT 0,
                        rating REAL NOT NULL DEFAULT 0,
                        ratingsCount INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())

                // 2. Add columns in case callers already existed without them
                try { db.execSQL("ALTER TABLE callers ADD COLUMN isFavorite INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                // Each of these ALTERs has its own try. If callers already had a column, SQLite
                // rejects the duplicate ADD COLUMN, and only that statement is logged and skipped
                // while the remaining columns are still added.
                try { db.execSQL("ALTER TABLE callers ADD COLUMN favoriteOrder INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE callers ADD COLUMN rating REAL NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE callers ADD COLUMN ratingsCount INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }

                // 3. Create call_logs table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS call_logs (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        phone TEXT NOT NULL,
                        callerName TEXT NOT NULL,
                        callType TEXT NOT NULL,
                        timestamp INTEGER NOT NULL DEFAULT 0,
                        durationSeconds INTEGER NOT NULL DEFAULT 0,
                        isSpam INTEGER NOT NULL DEFAULT 0,
                        spamCategory TEXT,
                        location TEXT NOT NULL DEFAULT 'Unknown',
                        tag TEXT NOT NULL DEFAULT 'Personal'
                    )
                """.trimIndent())

                // 4. Create spam_reports table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS spam_reports (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        phone TEXT NOT NULL,
                        callerName TEXT,
                        category TEXT NOT NULL,
                        comment TEXT NOT NULL,
                        reporterName TEXT NOT NULL DEFAULT 'Community Member',
                        timestamp INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())

                // 5. Create phone_comments table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS phone_comments (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        phone TEXT NOT NULL,
                        rating REAL NOT NULL,
                        comment TEXT NOT NULL,
                        authorName TEXT NOT NULL DEFAULT 'Community User',
                        timestamp INTEGER NOT NULL DEFAULT 0,
                        isVerifiedUser INTEGER NOT NULL DEFAULT 1
                    )
                """.trimIndent())

                // 6. Create ai_screening_logs table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS ai_screening_logs (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        phone TEXT NOT NULL,
                        callerName TEXT,
                        callerPurpose TEXT,
                        riskVerdict TEXT NOT NULL,
                        summary TEXT NOT NULL,
                        transcript TEXT NOT NULL,
                        timestamp INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
            }
        }

        /**
         * A file at version 1 runs MIGRATION_1_2 and then this step, so ai_screening_logs is
         * created and dropped again on the way up.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS ai_screening_logs")
            }
        }

        /**
         * Has no statements, but Room still needs an entry from 3 to 4 to find an unbroken path.
         * Without it, a version 3 file would fall back to the destructive rebuild instead of
         * keeping its rows.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // No schema change between these versions
            }
        }

        /**
         * Adds totalCallsCount, with existing callers starting at 0. On a file that already has
         * the column, the ALTER fails on the duplicate and is only logged.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Applies the changes for version 5
                try { db.execSQL("ALTER TABLE callers ADD COLUMN totalCallsCount INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Same statement as MIGRATION_4_5; Room needs one registered entry per version step, so
         * each step repeats it, and the catch absorbs the duplicate-column failure when it has
         * already run.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Applies the changes for version 6
                try { db.execSQL("ALTER TABLE callers ADD COLUMN totalCallsCount INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Again the same guarded ALTER, so a file at version 6 also ends up with totalCallsCount
         * whatever path it came by.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Applies the changes for version 7
                try { db.execSQL("ALTER TABLE callers ADD COLUMN totalCallsCount INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Besides the guarded ALTER, drops the listed indices on callers, call_logs,
         * phone_comments and spam_reports. Later migrations such as MIGRATION_14_16 and
         * MIGRATION_15_16 create an index set again.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    // Existing rows take the default 0, because SQLite requires a default when
                    // adding a NOT NULL column.
                    db.execSQL("ALTER TABLE callers ADD COLUMN totalCallsCount INTEGER NOT NULL DEFAULT 0")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }

                // One try covers all fourteen drops, so an exception from any of them skips the
                // drops after it. IF EXISTS keeps an absent index from counting as a failure.
                try {
                    db.execSQL("DROP INDEX IF EXISTS index_callers_name")
                    db.execSQL("DROP INDEX IF EXISTS index_callers_tag")
                    db.execSQL("DROP INDEX IF EXISTS index_callers_isContact")
                    db.execSQL("DROP INDEX IF EXISTS index_callers_isFavorite")
                    db.execSQL("DROP INDEX IF EXISTS index_callers_totalCallsCount")
                    db.execSQL("DROP INDEX IF EXISTS index_callers_phone")
                    db.execSQL("DROP INDEX IF EXISTS index_call_logs_phone")
                    db.execSQL("DROP INDEX IF EXISTS index_call_logs_timestamp")
                    db.execSQL("DROP INDEX IF EXISTS index_call_logs_callType")
                    db.execSQL("DROP INDEX IF EXISTS index_call_logs_tag")
                    db.execSQL("DROP INDEX IF EXISTS index_phone_comments_phone")
                    db.execSQL("DROP INDEX IF EXISTS index_phone_comments_timestamp")
                    db.execSQL("DROP INDEX IF EXISTS index_spam_reports_phone")
                    db.execSQL("DROP INDEX IF EXISTS index_spam_reports_timestamp")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Adds local SMS storage. The table creation is outside any try, so if it throws, the
         * exception leaves migrate and the upgrade stops.
         */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Create sms_messages table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS sms_messages (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        address TEXT NOT NULL,
                        body TEXT NOT NULL,
                        timestamp INTEGER NOT NULL DEFAULT 0,
                        isIncoming INTEGER NOT NULL DEFAULT 1,
                        isRead INTEGER NOT NULL DEFAULT 1,
                        senderName TEXT
                    )
                """.trimIndent())

                // Address and timestamp indices for sms_messages
                try {
                    // Both index statements share one try, so a failure in the first skips the
                    // second.
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_sms_messages_address ON sms_messages (address)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_sms_messages_timestamp ON sms_messages (timestamp)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Add SIM slot mapping columns
                try {
                    // simSlot defaults to 1, so every call log row recorded before this version is
                    // attributed to slot 1.
                    db.execSQL("ALTER TABLE call_logs ADD COLUMN simSlot INTEGER NOT NULL DEFAULT 1")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }

                try {
                    // SMS rows get the same default, so both logs agree on slot 1 for rows written
                    // before this step.
                    db.execSQL("ALTER TABLE sms_messages ADD COLUMN simSlot INTEGER NOT NULL DEFAULT 1")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }

                // Create parental links table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS parental_links (
                        id INTEGER PRIMARY KEY NOT NULL,
                        role TEXT NOT NULL DEFAULT 'NONE',
                        groupCode TEXT NOT NULL DEFAULT '',
                        groupName TEXT NOT NULL DEFAULT '',
                        parentName TEXT NOT NULL DEFAULT '',
                        parentPhone TEXT NOT NULL DEFAULT '',
                        memberName TEXT NOT NULL DEFAULT '',
                        memberPhone TEXT NOT NULL DEFAULT '',
                        parentPin TEXT NOT NULL DEFAULT '',
                        isLocked INTEGER NOT NULL DEFAULT 1,
                        createdAt INTEGER NOT NULL DEFAULT 0,
                        updatedAt INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())

                // Create family members table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS family_members (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        groupCode TEXT NOT NULL,
                        memberName TEXT NOT NULL,
                        memberPhone TEXT NOT NULL,
                        role TEXT NOT NULL DEFAULT 'child',
                        deviceName TEXT NOT NULL DEFAULT 'Android Device',
                        lastSyncTime INTEGER NOT NULL DEFAULT 0,
                        latitude REAL NOT NULL DEFAULT 0.0,
                        longitude REAL NOT NULL DEFAULT 0.0,
                        addressText TEXT NOT NULL DEFAULT '',
                        batteryLevel INTEGER NOT NULL DEFAULT 100
                    )
                """.trimIndent())
            }
        }

        /**
         * Creates call_alarms. hour and minute have no default, so every insert must supply them,
         * while lookbackHours starts at 12 and isEnabled at 1.
         */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS call_alarms (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        title TEXT NOT NULL,
                        contactName TEXT NOT NULL,
                        targetPhone TEXT NOT NULL,
                        hour INTEGER NOT NULL,
                        minute INTEGER NOT NULL,
                        repeatType TEXT NOT NULL DEFAULT 'DAILY',
                        lookbackHours INTEGER NOT NULL DEFAULT 12,
                        isEnabled INTEGER NOT NULL DEFAULT 1,
                        lastTriggeredDate TEXT NOT NULL DEFAULT '',
                        createdAt INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
            }
        }

        /**
         * Deduplicates SMS rows, then makes the triple of address, timestamp and isIncoming
         * unique. The delete must come first, because CREATE UNIQUE INDEX fails while duplicate
         * rows exist.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // For each group of equal address, timestamp and isIncoming, MIN(id) keeps the
                // earliest-inserted row. Rows 5, 9 and 12 sharing one triple leave only row 5.
                try {
                    // Remove duplicate sms entries, keeping the oldest row of each
                    db.execSQL("""
                        DELETE FROM sms_messages WHERE id NOT IN (
                            SELECT MIN(id) FROM sms_messages GROUP BY address, timestamp, isIncoming
                        )
                    """.trimIndent())
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }

                // If the delete above failed, duplicates may remain and this creation fails in
                // turn. Both failures are only logged, and the upgrade carries on without the
                // unique index.
                try {
                    // Add a unique index to prevent future duplication
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_sms_messages_address_timestamp_isIncoming ON sms_messages (address, timestamp, isIncoming)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Runs the same two-step cleanup for call_logs, keyed on phone, timestamp and callType.
         */
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Two rows, 40 and 41, with the same phone, timestamp and callType collapse to row
                // 40; row 41 is deleted.
                try {
                    // Clean up duplicate call logs entries
                    db.execSQL("""
                        DELETE FROM call_logs WHERE id NOT IN (
                            SELECT MIN(id) FROM call_logs GROUP BY phone, timestamp, callType
                        )
                    """.trimIndent())
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }

                // Once this unique index exists, inserting a second row with the same phone,
                // timestamp and callType violates it. The conflict strategy of the inserting
                // statement then decides whether the row is ignored, replaced or rejected.
                try {
                    // Add unique index to prevent future conflict
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_call_logs_phone_timestamp_callType ON call_logs (phone, timestamp, callType)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Creates the WhatsApp call log. isSynced starts at 0 for every row and phone at an empty
         * string.
         */
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Create whatsapp_calls table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS whatsapp_calls (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        callerName TEXT NOT NULL,
                        phone TEXT NOT NULL DEFAULT '',
                        callType TEXT NOT NULL,
                        isVideo INTEGER NOT NULL DEFAULT 0,
                        durationSeconds INTEGER NOT NULL DEFAULT 0,
                        timestamp INTEGER NOT NULL DEFAULT 0,
                        isSynced INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())

                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_whatsapp_calls_timestamp ON whatsapp_calls (timestamp)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Adds call_recordings and indices on recordings, callers and call_logs. MIGRATION_14_16
         * is also registered, and Room takes the longest step available, so a file at version 14
         * heading past 16 goes through that migration instead.
         */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Create call_recordings table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS call_recordings (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        phone TEXT NOT NULL,
                        callerName TEXT NOT NULL,
                        callType TEXT NOT NULL DEFAULT 'INCOMING',
                        filePath TEXT NOT NULL,
                        fileName TEXT NOT NULL,
                        durationSeconds INTEGER NOT NULL DEFAULT 0,
                        fileSizeBytes INTEGER NOT NULL DEFAULT 0,
                        timestamp INTEGER NOT NULL DEFAULT 0,
                        isFavorite INTEGER NOT NULL DEFAULT 0,
                        note TEXT NOT NULL DEFAULT ''
                    )
                """.trimIndent())

                // All ten index statements share one try, so an exception in one skips those after
                // it.
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_recordings_phone ON call_recordings (phone)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_recordings_timestamp ON call_recordings (timestamp)")
                    
                    // Add indexes to callers table
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_name ON callers (name)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_isContact ON callers (isContact)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_isFavorite ON callers (isFavorite)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_isSpam ON callers (isSpam)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_totalCallsCount ON callers (totalCallsCount)")
                    
                    // An index that starts with callType serves a filter on callType alone or on
                    // callType with a timestamp range. It cannot serve a timestamp range by
                    // itself, which is what the plain timestamp index covers.
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_logs_timestamp ON call_logs (timestamp)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_logs_callType_timestamp ON call_logs (callType, timestamp)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_logs_phone ON call_logs (phone)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Runs for a file already at version 15. It re-issues every earlier index with IF NOT
         * EXISTS, so indices already present are left alone and only absent ones are built.
         */
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Ensure all indices are present
                try {
                    // For callers
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_name ON callers (name)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_isContact ON callers (isContact)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_isFavorite ON callers (isFavorite)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_isSpam ON callers (isSpam)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_totalCallsCount ON callers (totalCallsCount)")

                    // For call logs
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_logs_timestamp ON call_logs (timestamp)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_logs_callType_timestamp ON call_logs (callType, timestamp)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_logs_phone ON call_logs (phone)")
                    // Building this unique index fails while duplicate phone, timestamp and
                    // callType rows exist. The shared try then also skips the SMS, WhatsApp and
                    // recording indices below it.
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_call_logs_phone_timestamp_callType ON call_logs (phone, timestamp, callType)")

                    // For SMS
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_sms_messages_address ON sms_messages (address)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_sms_messages_timestamp ON sms_messages (timestamp)")
                    // Fails the same way on duplicate SMS triples, which would skip the WhatsApp
                    // and recording indices that follow.
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_sms_messages_address_timestamp_isIncoming ON sms_messages (address, timestamp, isIncoming)")
                    
                    // For WhatsApp calls
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_whatsapp_calls_timestamp ON whatsapp_calls (timestamp)")
                    
                    // For Call Recordings
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_recordings_phone ON call_recordings (phone)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_recordings_timestamp ON call_recordings (timestamp)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * This is the direct path from 14. It creates call_recordings, the callers and call_logs
         * indices of MIGRATION_14_15 and the unique call log index, but not the SMS and WhatsApp
         * indices that MIGRATION_15_16 re-ensures.
         */
        private val MIGRATION_14_16 = object : Migration(14, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1. Create the call_recordings table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS call_recordings (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        phone TEXT NOT NULL,
                        callerName TEXT NOT NULL,
                        callType TEXT NOT NULL DEFAULT 'INCOMING',
                        filePath TEXT NOT NULL,
                        fileName TEXT NOT NULL,
                        durationSeconds INTEGER NOT NULL DEFAULT 0,
                        fileSizeBytes INTEGER NOT NULL DEFAULT 0,
                        timestamp INTEGER NOT NULL DEFAULT 0,
                        isFavorite INTEGER NOT NULL DEFAULT 0,
                        note TEXT NOT NULL DEFAULT ''
                    )
                """.trimIndent())

                // Every index here shares one try, so the first failure skips everything after it
                // in the block.
                try {
                    // Add recording indices
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_recordings_phone ON call_recordings (phone)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_recordings_timestamp ON call_recordings (timestamp)")

                    // Add indices to callers
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_name ON callers (name)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_isContact ON callers (isContact)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_isFavorite ON callers (isFavorite)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_isSpam ON callers (isSpam)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_callers_totalCallsCount ON callers (totalCallsCount)")

                    // Add indices to call_logs
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_logs_timestamp ON call_logs (timestamp)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_logs_callType_timestamp ON call_logs (callType, timestamp)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_call_logs_phone ON call_logs (phone)")
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_call_logs_phone_timestamp_callType ON call_logs (phone, timestamp, callType)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Adds three recording columns, each in its own try so that one already present does not
         * stop the others.
         */
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    // Existing recordings get an empty transcription, a risk score of 0.0 and the
                    // codec label AAC.
                    db.execSQL("ALTER TABLE call_recordings ADD COLUMN transcription TEXT NOT NULL DEFAULT ''")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try {
                    db.execSQL("ALTER TABLE call_recordings ADD COLUMN spamRiskScore REAL NOT NULL DEFAULT 0.0")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try {
                    db.execSQL("ALTER TABLE call_recordings ADD COLUMN audioCodec TEXT NOT NULL DEFAULT 'AAC'")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Adds alarm columns. Existing alarms become type CALL with action PRAYING, a 15-second
         * target duration and failsafe switched on (1).
         */
        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL("ALTER TABLE call_alarms ADD COLUMN alarmType TEXT NOT NULL DEFAULT 'CALL'")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try {
                    db.execSQL("ALTER TABLE call_alarms ADD COLUMN actionType TEXT NOT NULL DEFAULT 'PRAYING'")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try {
                    db.execSQL("ALTER TABLE call_alarms ADD COLUMN targetDurationSec INTEGER NOT NULL DEFAULT 15")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try {
                    db.execSQL("ALTER TABLE call_alarms ADD COLUMN failsafeEnabled INTEGER NOT NULL DEFAULT 1")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Creates business_contacts keyed on phone, so there is one row per number. New contacts
         * default to isBusinessContact 1, leadStatus NEW and tags #Business.
         */
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Business Contacts table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS business_contacts (
                        phone TEXT NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL DEFAULT '',
                        company TEXT NOT NULL DEFAULT '',
                        role TEXT NOT NULL DEFAULT '',
                        isLead INTEGER NOT NULL DEFAULT 0,
                        isBusinessContact INTEGER NOT NULL DEFAULT 1,
                        leadStatus TEXT NOT NULL DEFAULT 'NEW',
                        leadValue REAL NOT NULL DEFAULT 0.0,
                        tags TEXT NOT NULL DEFAULT '#Business',
                        notes TEXT NOT NULL DEFAULT '',
                        whatsappInboxCode TEXT NOT NULL DEFAULT '',
                        lastContactedTimestamp INTEGER NOT NULL DEFAULT 0,
                        createdAt INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
                // The tags and leadStatus indices share one try, so a failure on the first skips
                // the second.
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_business_contacts_tags ON business_contacts (tags)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_business_contacts_leadStatus ON business_contacts (leadStatus)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }

                // Call Alarms new columns
                try { db.execSQL("ALTER TABLE call_alarms ADD COLUMN referenceVideoPath TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                // Existing alarms get empty reference video and motion signature fields. Each
                // ALTER is guarded separately.
                try { db.execSQL("ALTER TABLE call_alarms ADD COLUMN referenceMotionSignature TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Creates the template store and the WhatsApp Business message log. Each table is followed
         * by its own indices in their own try, so a template index failure does not block the
         * message table.
         */
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Marketing message templates table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS marketing_templates (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        displayName TEXT NOT NULL,
                        category TEXT NOT NULL DEFAULT 'MARKETING',
                        channel TEXT NOT NULL DEFAULT 'WHATSAPP',
                        bodyText TEXT NOT NULL,
                        headerType TEXT NOT NULL DEFAULT 'NONE',
                        headerContent TEXT NOT NULL DEFAULT '',
                        footerText TEXT NOT NULL DEFAULT '',
                        sampleVariables TEXT NOT NULL DEFAULT '{name}, {company}, {code}',
                        buttonsJson TEXT NOT NULL DEFAULT '[]',
                        language TEXT NOT NULL DEFAULT 'en_US',
                        isApproved INTEGER NOT NULL DEFAULT 1,
                        whatsappTemplateId TEXT NOT NULL DEFAULT '',
                        createdTimestamp INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
                try {
                    // The unique index on name rejects a second template with the same name. The
                    // channel and category indices are not unique.
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_marketing_templates_name ON marketing_templates (name)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_marketing_templates_channel ON marketing_templates (channel)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_marketing_templates_category ON marketing_templates (category)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }

                // WhatsApp Business chat message log
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS whatsapp_business_messages (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        wamid TEXT NOT NULL DEFAULT '',
                        phoneNumber TEXT NOT NULL,
                        contactName TEXT NOT NULL DEFAULT '',
                        messageBody TEXT NOT NULL,
                        direction TEXT NOT NULL DEFAULT 'OUTGOING',
                        status TEXT NOT NULL DEFAULT 'SENT',
                        timestamp INTEGER NOT NULL DEFAULT 0,
                        templateName TEXT NOT NULL DEFAULT '',
                        mediaUrl TEXT NOT NULL DEFAULT '',
                        channel TEXT NOT NULL DEFAULT 'WHATSAPP_API'
                    )
                """.trimIndent())
                // The composite index orders rows by phoneNumber and then timestamp. wamid and
                // status get separate single-column indices.
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_whatsapp_business_messages_phoneNumber_timestamp ON whatsapp_business_messages (phoneNumber, timestamp)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_whatsapp_business_messages_wamid ON whatsapp_business_messages (wamid)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_whatsapp_business_messages_status ON whatsapp_business_messages (status)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Creates contact_tags. colorHex defaults to #10B981, type to BUSINESS and isSystemDefault
         * to 0.
         */
        private val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS contact_tags (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        type TEXT NOT NULL DEFAULT 'BUSINESS',
                        colorHex TEXT NOT NULL DEFAULT '#10B981',
                        description TEXT NOT NULL DEFAULT '',
                        isSystemDefault INTEGER NOT NULL DEFAULT 0,
                        createdTimestamp INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
                try {
                    // Uniqueness is on the pair, so one tag name may appear once per type. A VIP
                    // tag of type BUSINESS and a VIP tag of another type can coexist, but a second
                    // VIP BUSINESS cannot.
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_contact_tags_name_type ON contact_tags (name, type)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_contact_tags_type ON contact_tags (type)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Creates staff_devices keyed on deviceId, and staff_call_logs. Neither table gives
         * defaults, so every insert must supply every column. No index is built on staff_call_logs
         * here; MIGRATION_36_37 adds two.
         */
        private val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Staff Devices table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `staff_devices` (
                        `deviceId` TEXT NOT NULL,
                        `staffName` TEXT NOT NULL,
                        `staffPhone` TEXT NOT NULL,
                        `department` TEXT NOT NULL,
                        `role` TEXT NOT NULL,
                        `pairingCode` TEXT NOT NULL,
                        `pairingStatus` TEXT NOT NULL,
                        `lastSyncTimestamp` INTEGER NOT NULL,
                        `deviceModel` TEXT NOT NULL,
                        `batteryLevel` INTEGER NOT NULL,
                        `totalCallsToday` INTEGER NOT NULL,
                        `totalTalkTimeSeconds` INTEGER NOT NULL,
                        `leadsGenerated` INTEGER NOT NULL,
                        `isOnline` INTEGER NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        PRIMARY KEY(`deviceId`)
                    )
                """.trimIndent())

                // Staff Call Logs table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `staff_call_logs` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `deviceId` TEXT NOT NULL,
                        `staffName` TEXT NOT NULL,
                        `staffPhone` TEXT NOT NULL,
                        `customerName` TEXT NOT NULL,
                        `customerPhone` TEXT NOT NULL,
                        `callType` TEXT NOT NULL,
                        `durationSeconds` INTEGER NOT NULL,
                        `timestamp` INTEGER NOT NULL,
                        `simSlot` INTEGER NOT NULL,
                        `leadStatus` TEXT NOT NULL,
                        `notes` TEXT NOT NULL,
                        `recordingPath` TEXT NOT NULL,
                        `syncedAt` INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }

        /**
         * Adds fourteen deal, quotation and delivery columns to business_contacts, each in its own
         * try. Text columns default to empty, amounts to 0.0 and timestamps to 0.
         */
        private val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Add deal, quotation and delivery tracking columns
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN dealTitle TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN quotationNumber TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN quotationAmount REAL NOT NULL DEFAULT 0.0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN quotationNotes TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN quotationSentTimestamp INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN closedDealAmount REAL NOT NULL DEFAULT 0.0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN advancePaidAmount REAL NOT NULL DEFAULT 0.0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN dealClosedTimestamp INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN projectScope TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN deliveryDeadline TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN deliveryDocketNo TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN deliveryNotes TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN deliveredTimestamp INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN deliveryStatus TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Adds sales target and incentive columns to staff_devices. incentiveStatus starts as
         * PENDING and every number at zero.
         */
        private val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN monthlySalesTarget REAL NOT NULL DEFAULT 0.0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN monthlySalesAchieved REAL NOT NULL DEFAULT 0.0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN targetDealsCount INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN achievedDealsCount INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN commissionRatePercent REAL NOT NULL DEFAULT 0.0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN calculatedIncentive REAL NOT NULL DEFAULT 0.0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN incentiveStatus TEXT NOT NULL DEFAULT 'PENDING'") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN targetMonth TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Adds the AMC columns. Existing contacts become isAmcClient 0 with amcStatus ACTIVE and
         * empty dates.
         */
        private val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Add AMC columns
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN isAmcClient INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN amcStartDate TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN amcRenewalDate TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN amcAnnualFee REAL NOT NULL DEFAULT 0.0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN amcServiceTerms TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN amcStatus TEXT NOT NULL DEFAULT 'ACTIVE'") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN amcNotes TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Adds one guarded column, so existing contacts get an empty email.
         */
        private val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Add email column to business_contacts
                try { db.execSQL("ALTER TABLE business_contacts ADD COLUMN email TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Adds the last known location fields to staff_devices. They are all zero or empty until a
         * value is written.
         */
        private val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN latitude REAL NOT NULL DEFAULT 0.0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN longitude REAL NOT NULL DEFAULT 0.0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN accuracy REAL NOT NULL DEFAULT 0.0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN locationAddress TEXT NOT NULL DEFAULT ''") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
                try { db.execSQL("ALTER TABLE staff_devices ADD COLUMN locationTimestamp INTEGER NOT NULL DEFAULT 0") } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Creates personal_chats. createdAt has no default, so inserts must set it.
         */
        private val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Create personal_chats table
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `personal_chats` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `senderPhone` TEXT NOT NULL,
                        `recipientPhone` TEXT NOT NULL,
                        `peerPhone` TEXT NOT NULL,
                        `senderName` TEXT NOT NULL DEFAULT '',
                        `messageText` TEXT NOT NULL,
                        `isIncoming` INTEGER NOT NULL DEFAULT 0,
                        `status` TEXT NOT NULL DEFAULT 'SENT',
                        `createdAt` INTEGER NOT NULL
                    )
                """.trimIndent())
                
                // The composite index orders rows by peerPhone and then createdAt. isIncoming has
                // its own index, and both share one try.
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_personal_chats_peerPhone_createdAt` ON `personal_chats` (`peerPhone`, `createdAt`)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_personal_chats_isIncoming` ON `personal_chats` (`isIncoming`)")
                } catch (e: Exception) { com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            }
        }

        /**
         * Rebuilds the enquiry and networking tables through the shared helper. The helper drops
         * them first, so any rows they held are lost.
         */
        private val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Create Enquiry and Networking tables
                createEnquiryAndNetworkingTables(db)
            }
        }

        private val MIGRATION_29_30 = object : Migration(29, 30) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Same tables as MIGRATION_28_29, from one shared statement set.
                createEnquiryAndNetworkingTables(db)
            }
        }

        /**
         * Covers 28 to 30 in one step with a single rebuild, instead of rebuilding once per
         * version.
         */
        private val MIGRATION_28_30 = object : Migration(28, 30) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createEnquiryAndNetworkingTables(db)
            }
        }

        /**
         * Drops and recreates the `business_enquiries` and `networking_contacts` tables
         * together with their indices.
         */
        private fun createEnquiryAndNetworkingTables(db: SupportSQLiteDatabase) {
            // Any existing copy of these tables is dropped so they are always recreated in the current layout.
            db.execSQL("DROP TABLE IF EXISTS `business_enquiries`")
            // Dropping a table also removes its indices, which is why every index is created again
            // below. Without the drops, CREATE TABLE IF NOT EXISTS would leave an older layout
            // unchanged.
            db.execSQL("DROP TABLE IF EXISTS `networking_contacts`")

            // This layout already includes isDeleted and deletedAt. When MIGRATION_30_31 runs
            // after this helper in the combined paths, its ALTERs on business_enquiries fail on
            // duplicate columns and are only logged.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `business_enquiries` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                    `enquiryNumber` TEXT NOT NULL, 
                    `phone` TEXT NOT NULL, 
                    `name` TEXT NOT NULL, 
                    `company` TEXT NOT NULL, 
                    `title` TEXT NOT NULL, 
                    `requirement` TEXT NOT NULL, 
                    `budget` REAL NOT NULL, 
                    `status` TEXT NOT NULL, 
                    `source` TEXT NOT NULL, 
                    `callLogId` INTEGER, 
                    `quotationNumber` TEXT NOT NULL, 
                    `quotationAmount` REAL NOT NULL, 
                    `quotationNotes` TEXT NOT NULL, 
                    `tags` TEXT NOT NULL, 
                    `createdAt` INTEGER NOT NULL, 
                    `updatedAt` INTEGER NOT NULL,
                    `isDeleted` INTEGER NOT NULL DEFAULT 0,
                    `deletedAt` INTEGER NOT NULL DEFAULT 0
                )
            """.trimIndent())
            // No try wraps these statements, so a failure here leaves the helper and stops the
            // migration that called it.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_isDeleted` ON `business_enquiries` (`isDeleted`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_phone` ON `business_enquiries` (`phone`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_status` ON `business_enquiries` (`status`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_createdAt` ON `business_enquiries` (`createdAt`)")

            // Every networking column is NOT NULL with no default, so inserts must supply all of
            // them.
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS `networking_contacts` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                    `phone` TEXT NOT NULL, 
                    `name` TEXT NOT NULL, 
                    `company` TEXT NOT NULL, 
                    `category` TEXT NOT NULL, 
                    `serviceOrProduct` TEXT NOT NULL, 
                    `email` TEXT NOT NULL, 
                    `notes` TEXT NOT NULL, 
                    `tags` TEXT NOT NULL, 
                    `rating` REAL NOT NULL, 
                    `createdAt` INTEGER NOT NULL, 
                    `lastContactedTimestamp` INTEGER NOT NULL
                )
            """.trimIndent())
            // Phone index is not unique
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_networking_contacts_phone` ON `networking_contacts` (`phone`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_networking_contacts_category` ON `networking_contacts` (`category`)")
        }

        /** Runs one schema statement, logging and carrying on when it fails. */
        private fun runStatement(db: SupportSQLiteDatabase, statement: String) {
            // Applies the same try-and-log pattern that the older migrations write out inline. A
            // failed statement costs only itself, and the caller continues with its next
            // statement.
            try {
                db.execSQL(statement)
            } catch (e: Exception) {
                SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
            }
        }

        /**
         * Runs the rebuild for version 30, then the 30 to 31 changes. MIGRATION_30_31 is declared
         * below, but it is only read when migrate runs, and by then the companion has initialised
         * it.
         */
        private val MIGRATION_29_31 = object : Migration(29, 31) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createEnquiryAndNetworkingTables(db)
                MIGRATION_30_31.migrate(db)
            }
        }

        /**
         * Adds soft-delete columns and a CRM id to business_contacts, and soft-delete columns to
         * business_enquiries. Existing rows start as not deleted (0), with deletedAt 0 and an
         * empty crmUniqueId.
         */
        private val MIGRATION_30_31 = object : Migration(30, 31) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL("ALTER TABLE `business_contacts` ADD COLUMN `isDeleted` INTEGER NOT NULL DEFAULT 0;")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("ALTER TABLE `business_contacts` ADD COLUMN `deletedAt` INTEGER NOT NULL DEFAULT 0;")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("ALTER TABLE `business_contacts` ADD COLUMN `crmUniqueId` TEXT NOT NULL DEFAULT '';")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }

                try {
                    db.execSQL("ALTER TABLE `business_enquiries` ADD COLUMN `isDeleted` INTEGER NOT NULL DEFAULT 0;")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("ALTER TABLE `business_enquiries` ADD COLUMN `deletedAt` INTEGER NOT NULL DEFAULT 0;")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }

                // Both index statements share one try, so if the first throws, the enquiry index
                // is skipped.
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_contacts_isDeleted` ON `business_contacts` (`isDeleted`);")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_isDeleted` ON `business_enquiries` (`isDeleted`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
            }
        }

        /**
         * Repeats the MIGRATION_30_31 ALTERs. On a file that already passed that step they fail on
         * duplicate columns and are only logged. The step then swaps an older index set for the
         * current one.
         */
        private val MIGRATION_31_32 = object : Migration(31, 32) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL("ALTER TABLE `business_contacts` ADD COLUMN `isDeleted` INTEGER NOT NULL DEFAULT 0;")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("ALTER TABLE `business_contacts` ADD COLUMN `deletedAt` INTEGER NOT NULL DEFAULT 0;")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("ALTER TABLE `business_contacts` ADD COLUMN `crmUniqueId` TEXT NOT NULL DEFAULT '';")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }

                try {
                    db.execSQL("ALTER TABLE `business_enquiries` ADD COLUMN `isDeleted` INTEGER NOT NULL DEFAULT 0;")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("ALTER TABLE `business_enquiries` ADD COLUMN `deletedAt` INTEGER NOT NULL DEFAULT 0;")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }

                // Drop old indices
                val duplicateIndices = listOf(
                    "index_family_members_groupCode",
                    "index_phone_comments_phone",
                    "index_spam_reports_phone",
                    "index_whatsapp_calls_phone",
                    "index_business_contacts_phone",
                    "index_business_enquiries_createdAt"
                )
                // Each drop has its own try, so every name in the list is attempted regardless of
                // the others.
                for (indexName in duplicateIndices) {
                    try {
                        // The name is spliced in between backticks rather than bound, because
                        // SQLite parameters can only stand for values, not identifiers. The list
                        // holds only fixed literals.
                        db.execSQL("DROP INDEX IF EXISTS `$indexName`;")
                    } catch (e: Exception) {
                        com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                    }
                }

                // Re-ensure indices that must be present, each on its own so one failure does not skip the rest
                // BusinessContactEntity indices
                try {
                    // IF NOT EXISTS turns each of these into a no-op when the index is already
                    // present.
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_contacts_isDeleted` ON `business_contacts` (`isDeleted`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_contacts_tags` ON `business_contacts` (`tags`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_contacts_leadStatus` ON `business_contacts` (`leadStatus`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }

                // BusinessEnquiryEntity indices
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_isDeleted` ON `business_enquiries` (`isDeleted`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_phone` ON `business_enquiries` (`phone`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_status` ON `business_enquiries` (`status`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    // index_business_enquiries_createdAt was dropped in the loop above and is
                    // built again here, so every file passing this step ends up with it freshly
                    // created.
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_createdAt` ON `business_enquiries` (`createdAt`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }

                // NetworkingContactEntity indices
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_networking_contacts_phone` ON `networking_contacts` (`phone`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_networking_contacts_category` ON `networking_contacts` (`category`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
            }
        }

        /**
         * Room takes the longest available step, so a file at 30 comes through here rather than
         * through the two single steps. Running both bodies in order gives the same result.
         */
        private val MIGRATION_30_32 = object : Migration(30, 32) {
            override fun migrate(db: SupportSQLiteDatabase) {
                MIGRATION_30_31.migrate(db)
                MIGRATION_31_32.migrate(db)
            }
        }

        /**
         * From 29 the path rebuilds the enquiry and networking tables, then applies both later
         * steps. Enquiry and networking rows present at 29 are dropped.
         */
        private val MIGRATION_29_32 = object : Migration(29, 32) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createEnquiryAndNetworkingTables(db)
                MIGRATION_30_31.migrate(db)
                MIGRATION_31_32.migrate(db)
            }
        }

        /**
         * Same body as MIGRATION_29_32. The result does not depend on whether the file started at
         * 28 or 29, because the two tables are dropped and recreated either way.
         */
        private val MIGRATION_28_32 = object : Migration(28, 32) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createEnquiryAndNetworkingTables(db)
                MIGRATION_30_31.migrate(db)
                MIGRATION_31_32.migrate(db)
            }
        }

        /**
         * Adds alarm targeting fields. Existing alarms become targetType SELF with priority
         * NORMAL, and empty device, recipient and notes.
         */
        private val MIGRATION_32_33 = object : Migration(32, 33) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Add target, task notes, and priority columns to call_alarms table
                try {
                    db.execSQL("ALTER TABLE `call_alarms` ADD COLUMN `targetType` TEXT NOT NULL DEFAULT 'SELF'")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("ALTER TABLE `call_alarms` ADD COLUMN `targetDeviceId` TEXT NOT NULL DEFAULT ''")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("ALTER TABLE `call_alarms` ADD COLUMN `targetRecipientName` TEXT NOT NULL DEFAULT ''")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("ALTER TABLE `call_alarms` ADD COLUMN `taskNotes` TEXT NOT NULL DEFAULT ''")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("ALTER TABLE `call_alarms` ADD COLUMN `priority` TEXT NOT NULL DEFAULT 'NORMAL'")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
            }
        }

        /**
         * Adds single-column indices on isBlocked and tag for callers, and on isSpam and tag for
         * call_logs, each in its own try.
         */
        private val MIGRATION_33_34 = object : Migration(33, 34) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_isBlocked` ON `callers` (`isBlocked`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_tag` ON `callers` (`tag`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_logs_isSpam` ON `call_logs` (`isSpam`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_call_logs_tag` ON `call_logs` (`tag`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
            }
        }

        /**
         * Creates sign_in_attempts. Unlike the early table creations, the CREATE sits inside a
         * try, so a failure is logged and the indices below are still attempted. photoPath is the
         * only nullable column.
         */
        private val MIGRATION_34_35 = object : Migration(34, 35) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Create sign-in tracking log table
                try {
                    db.execSQL("""
                        CREATE TABLE IF NOT EXISTS `sign_in_attempts` (
                            `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                            `happenedAt` INTEGER NOT NULL,
                            `identifier` TEXT NOT NULL,
                            `identifierKind` TEXT NOT NULL,
                            `succeeded` INTEGER NOT NULL,
                            `reason` TEXT NOT NULL,
                            `photoPath` TEXT,
                            `photoNote` TEXT NOT NULL
                        )
                    """.trimIndent())
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_sign_in_attempts_happenedAt` ON `sign_in_attempts` (`happenedAt`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_sign_in_attempts_succeeded` ON `sign_in_attempts` (`succeeded`);")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
            }
        }

        private val MIGRATION_35_36 = object : Migration(35, 36) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Adds a channel to WhatsApp call logs and marks calls whose caller
                // name carries the WA Business label as coming from that line.
                try {
                    // Existing rows take channel whatsapp from the default. The column must exist
                    // before the UPDATE below, which would otherwise fail on an unknown column.
                    db.execSQL("ALTER TABLE `whatsapp_calls` ADD COLUMN `channel` TEXT NOT NULL DEFAULT 'whatsapp'")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
                try {
                    // SQLite's LIKE ignores ASCII case, so Shop (wa business) matches as well as
                    // Shop (WA Business). The % on both sides lets the label sit anywhere in the
                    // name.
                    db.execSQL("UPDATE `whatsapp_calls` SET `channel` = 'whatsapp_business' WHERE `callerName` LIKE '%(WA Business)%'")
                } catch (e: Exception) {
                    com.example.util.SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
                }
            }
        }

        /**
         * Replaces old indices with the current set and removes placeholder caller names; the
         * business contacts are kept.
         */
        private val MIGRATION_36_37 = object : Migration(36, 37) {
            // runStatement logs and continues after each statement, so no drop or create here can
            // stop the ones after it.
            override fun migrate(db: SupportSQLiteDatabase) {
                runStatement(db, "DROP INDEX IF EXISTS `idx_enquiries_status_source`;")
                runStatement(db, "DROP INDEX IF EXISTS `idx_enquiries_phone`;")
                runStatement(db, "DROP INDEX IF EXISTS `idx_networking_phone`;")
                runStatement(db, "DROP INDEX IF EXISTS `idx_callers_contact_tag`;")
                runStatement(db, "DROP INDEX IF EXISTS `idx_phone_comments_author_phone`;")
                runStatement(db, "DROP INDEX IF EXISTS `idx_phone_comments_phone`;")
                // Appending id after timestamp gives rows with equal timestamps a fixed order
                // inside the index.
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_call_logs_timestamp_id` ON `call_logs` (`timestamp`, `id`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_call_logs_callType_timestamp_id` ON `call_logs` (`callType`, `timestamp`, `id`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_callers_phone` ON `callers` (`phone`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_callers_isContact_isSpam_tag` ON `callers` (`isContact`, `isSpam`, `tag`);")
                // index_family_members_groupCode was dropped by MIGRATION_31_32 and is created
                // again here, together with a wider index on groupCode and memberPhone.
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_family_members_groupCode` ON `family_members` (`groupCode`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_family_members_groupCode_memberPhone` ON `family_members` (`groupCode`, `memberPhone`);")
                // index_phone_comments_phone was likewise dropped in MIGRATION_31_32 and returns
                // here.
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_phone_comments_phone` ON `phone_comments` (`phone`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_phone_comments_authorName` ON `phone_comments` (`authorName`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_phone_comments_timestamp` ON `phone_comments` (`timestamp`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_spam_reports_phone` ON `spam_reports` (`phone`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_spam_reports_timestamp` ON `spam_reports` (`timestamp`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_staff_call_logs_deviceId_timestamp` ON `staff_call_logs` (`deviceId`, `timestamp`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_staff_call_logs_timestamp` ON `staff_call_logs` (`timestamp`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_call_alarms_isEnabled` ON `call_alarms` (`isEnabled`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_call_alarms_alarmType` ON `call_alarms` (`alarmType`);")
                // This index relies on the channel column added by MIGRATION_35_36. If that column
                // is absent, the create fails and is only logged.
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_whatsapp_calls_channel_timestamp` ON `whatsapp_calls` (`channel`, `timestamp`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_whatsapp_calls_isSynced` ON `whatsapp_calls` (`isSynced`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_whatsapp_calls_callerName` ON `whatsapp_calls` (`callerName`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_business_contacts_isDeleted_lastContactedTimestamp` ON `business_contacts` (`isDeleted`, `lastContactedTimestamp`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_business_contacts_isLead` ON `business_contacts` (`isLead`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_business_contacts_isDeleted_deletedAt` ON `business_contacts` (`isDeleted`, `deletedAt`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_networking_contacts_lastContactedTimestamp` ON `networking_contacts` (`lastContactedTimestamp`);")
                runStatement(db, "CREATE INDEX IF NOT EXISTS `index_business_enquiries_isDeleted_createdAt` ON `business_enquiries` (`isDeleted`, `createdAt`);")

                // Placeholder caller names are removed from callers and reset in the call log
                runStatement(db, "DELETE FROM callers WHERE name LIKE 'Verified User%' OR name = 'Verified Caller' OR name = 'Verified Contact';")
                // callerName Verified User 12 matches the LIKE pattern and becomes Unknown, while
                // Verified Callers matches neither equality and stays. Call history rows are kept
                // and only their name changes, whereas matching callers rows above are deleted
                // outright.
                runStatement(db, "UPDATE call_logs SET callerName = 'Unknown' WHERE callerName LIKE 'Verified User%' OR callerName = 'Verified Caller' OR callerName = 'Verified Contact';")
            }
        }

        /**
         * Adds the message_templates table and the caller verdict columns (spam score, category id,
         * verdict version, cache lifetime) that CallerEntity carries; each ALTER is skipped where the
         * column is already there.
         */
        private val MIGRATION_38_39 = object : Migration(38, 39) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The table is created without any index. imagePath is the only column that may be
                // NULL.
                runStatement(db, "CREATE TABLE IF NOT EXISTS `message_templates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `imagePath` TEXT, `category` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
                runStatement(db, "ALTER TABLE `callers` ADD COLUMN `spamScore` INTEGER NOT NULL DEFAULT 0")
                runStatement(db, "ALTER TABLE `callers` ADD COLUMN `spamCategoryId` TEXT")
                runStatement(db, "ALTER TABLE `callers` ADD COLUMN `verdictVersion` TEXT")
                runStatement(db, "ALTER TABLE `callers` ADD COLUMN `cacheTtlSeconds` INTEGER")
            }
        }

        /**
         * Returns the cached instance without locking when it exists, and otherwise builds it once
         * under the companion's monitor. scope is used only by the repair jobs launched after the
         * first build, so later calls ignore it.
         */
        fun getDatabase(
            context: Context,
            scope: CoroutineScope = applicationScope
        ): WhoCallerDatabase {
            // if the INSTANCE is not null, then return it,
            // if it is, then create the database
            return INSTANCE ?: synchronized(this) {
                // The application context outlives any Activity, so the singleton never holds on
                // to the caller's Activity.
                val appCtx = context.applicationContext
                // Secure Database Setup
                val passphrase = SecurePreferencesVault.getOrCreateDatabasePassphrase(appCtx)
                // The native SQLCipher library must be loaded before the factory and the
                // carry-over below make any SQLCipher call.
                System.loadLibrary("sqlcipher")
                // The passphrase becomes UTF-8 bytes, the same encoding the carry-over uses to
                // open or write the file, so both sides use the same key. No hook is given.
                val factory = SupportOpenHelperFactory(passphrase.value.toByteArray(Charsets.UTF_8), null, false)

                // A plain text database left by an earlier version is carried into the
                // encrypted file before Room opens it, or put aside when it cannot be read.
                PlaintextDatabaseCarryOver.carryOverIfNeeded(appCtx, passphrase.value)

                // INSTANCE is checked again inside the lock. A second thread that waited here
                // finds it already set and gets that object instead of building another.
                INSTANCE ?: Room.databaseBuilder(
                    appCtx,
                    WhoCallerDatabase::class.java,
                    "whocaller_db"
                )
                    .addMigrations(
                        MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, 
                        MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11,
                        MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16,
                        MIGRATION_14_16, MIGRATION_16_17, MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20,
                        MIGRATION_20_21, MIGRATION_21_22, MIGRATION_22_23, MIGRATION_23_24, MIGRATION_24_25,
                        MIGRATION_25_26, MIGRATION_26_27, MIGRATION_27_28, MIGRATION_28_29, MIGRATION_29_30,
                        MIGRATION_28_30, MIGRATION_30_31, MIGRATION_29_31, MIGRATION_31_32, MIGRATION_30_32,
                        MIGRATION_29_32, MIGRATION_28_32, MIGRATION_32_33, MIGRATION_33_34, MIGRATION_34_35,
                        MIGRATION_35_36, MIGRATION_36_37, WhoCallerDatabaseIndexes.MIGRATION_37_38,
                        MIGRATION_38_39
                    )
                    // A version with no migration path is rebuilt, keeping the other tables; a downgrade is rebuilt too.
                    .fallbackToDestructiveMigration(false)
                    .fallbackToDestructiveMigrationOnDowngrade()
                    .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                    .openHelperFactory(WaitingBeforeTakingTheLockFactory(factory))
                    .addCallback(object : RoomDatabase.Callback() {})
                    .build()
                    .also { instance ->
                        INSTANCE = instance
                        // INSTANCE is assigned before the jobs launch, so their DAO calls go
                        // through this instance. The three jobs run independently, and nothing
                        // here orders them.
                        instance.scheduleCanonicalKeyRepair(appCtx, scope)
                        instance.scheduleScoreRepair(appCtx, scope)
                        instance.scheduleCallLogCoveringIndex(appCtx, scope)
                    }
            }
        }

        /**
         * Obtains the database, retrying the open a few times while another process
         * holds the lock, and rethrowing the lock failure once the attempts run out.
         */
        fun openWaitingForTheLock(
            context: Context,
            scope: CoroutineScope = applicationScope
        ): WhoCallerDatabase {
            // The instance is built or taken from the cache first; only the opening of the
            // writable connection is retried.
            val db = getDatabase(context, scope)

            // attempt counts the tries made so far. With OPEN_ATTEMPTS at 6, the open runs at most
            // six times with five pauses of 250 ms, or 1,250 ms of sleeping in all, on top of any
            // busy_timeout wait inside each open.
            var attempt = 1
            while (true) {
                try {
                    // Reading writableDatabase makes Room open the file and run its configuration
                    // and any pending migration. The returned handle is discarded.
                    db.openHelper.writableDatabase
                    return db
                } catch (e: SQLiteDatabaseLockedException) {
                    // On the sixth failure the lock exception is logged and rethrown unchanged to
                    // the caller.
                    if (attempt >= OPEN_ATTEMPTS) {
                        SafeLog.e(
                            "WhoCallerDatabase",
                            "The database is locked and could not be opened",
                            e
                        )
                        throw e
                    }
                    // The count rises before the pause, so the next pass compares against the try
                    // it is about to make.
                    attempt++
                    try {
                        // Thread.sleep blocks the calling thread for the pause; no coroutine
                        // suspension happens here.
                        Thread.sleep(OPEN_RETRY_WAIT_MS)
                    } catch (ie: InterruptedException) {
                        // The interrupt flag is restored before the lock exception is rethrown, so
                        // code further up can still see that the thread was interrupted.
                        Thread.currentThread().interrupt()
                        throw e
                    }
                }
            }
        }

        /**
         * The flag is written only after makeScoresHonestFromReviews returns. A failure leaves it
         * unset, and the repair is tried again the next time getDatabase builds the instance.
         */
        private fun WhoCallerDatabase.scheduleScoreRepair(context: Context, scope: CoroutineScope) {
            // All three repair flags live in this same whocaller_rules preferences file, each
            // under its own key.
            val prefs: SharedPreferences = context.getSharedPreferences("whocaller_rules", Context.MODE_PRIVATE)
            if (prefs.getBoolean(SCORES_MADE_HONEST, false)) return
            // Falls back to the application scope when the given one is no longer active.
            (if (scope.isActive) scope else applicationScope).launch {
                try {
                    // Recomputes the scores from the reviews and, only on success, writes the flag
                    // asynchronously. If the process ends before the write lands, the repair runs
                    // again on the next build.
                    scheduleScoreRepair(this@scheduleScoreRepair, prefs)
                } catch (e: Exception) {
                    // Any exception is caught and logged, so a failed repair never reaches the
                    // caller or cancels the other jobs.
                    SafeLog.w("WhoCallerDatabase", "The scores could not be repaired", e)
                }
            }
        }

        /**
         * Builds the call log covering index once, with the same flag-after-success rule. This job
         * names Dispatchers.IO itself, so it stays on IO threads even when the given scope uses
         * another dispatcher.
         */
        private fun WhoCallerDatabase.scheduleCallLogCoveringIndex(context: Context, scope: CoroutineScope) {
            val prefs: SharedPreferences = context.getSharedPreferences("whocaller_rules", Context.MODE_PRIVATE)
            if (prefs.getBoolean(CALL_LOG_COVERED, false)) return
            (if (scope.isActive) scope else applicationScope).launch(Dispatchers.IO) {
                try {
                    // The index is built through the DAO rather than in a migration, and the flag
                    // records that it has been done.
                    scheduleCallLogCoveringIndex(this@scheduleCallLogCoveringIndex, prefs)
                } catch (e: Exception) {
                    SafeLog.w("WhoCallerDatabase", "The call log index could not be built", e)
                }
            }
        }

        /**
         * Rewrites caller keys once, setting CALLERS_CANONICALISED only after success. The job
         * inherits the dispatcher of whichever scope launches it.
         */
        private fun WhoCallerDatabase.scheduleCanonicalKeyRepair(context: Context, scope: CoroutineScope) {
            val prefs: SharedPreferences = context.getSharedPreferences("whocaller_rules", Context.MODE_PRIVATE)
            if (prefs.getBoolean(CALLERS_CANONICALISED, false)) return
            (if (scope.isActive) scope else applicationScope).launch {
                try {
                    scheduleCanonicalKeyRepair(this@scheduleCanonicalKeyRepair, prefs)
                } catch (e: Exception) {
                    SafeLog.w("WhoCallerDatabase", "The caller keys could not be repaired", e)
                }
            }
        }

        /** Nothing is seeded into a new database. */
        suspend fun populateDatabase(db: WhoCallerDatabase) {
        }

        /**
         * Clears the user's own data table by table; a step that fails is logged and
         * the rest still run.
         */
        suspend fun clearAllUserData(context: Context) {
            // Uses getDatabase directly, so a locked file is not retried here the way
            // openWaitingForTheLock retries it.
            val db = getDatabase(context)
            // Every step has its own try, so a failing DAO call is logged and the following tables
            // are still cleared. Nothing wraps the steps in one transaction, so a failure can
            // leave some tables cleared and others not.
            try { db.callerDao().clearUserPersonalizations() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.businessCrmDao().deleteAllContacts() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.personalChatDao().clearAllMessages() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.parentalDao().clearParentalLink() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.parentalDao().clearAllFamilyMembers() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.staffDeviceDao().clearAllStaffDevices() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.staffDeviceDao().clearAllStaffCallLogs() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.enquiryDao().clearAllEnquiries() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.networkingDao().clearAllNetworkingContacts() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.signInAttemptDao().deleteAll() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            // Photo files are removed after their attempt rows, through SignInAttemptCamera rather
            // than a DAO.
            try { SignInAttemptCamera.clearAllPhotos(context) } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.callAlarmDao().deleteAllAlarms() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.whatsAppBusinessDao().clearAllMessages() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.whatsAppCallDao().clearAllCalls() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.marketingTemplateDao().clearAllTemplates() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.contactTagDao().clearCustomTags() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
            try { db.smsDao().clearAllMessages() } catch (e: Exception) { SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e) }
        }

        /**
         * Carries a plain text database from an earlier install into the encrypted
         * file, or moves a database that cannot be read aside.
         */
        private object PlaintextDatabaseCarryOver {

            /**
             * A standard SQLite file begins with these 16 bytes followed by a NUL byte. An
             * encrypted SQLCipher file begins with a random salt instead, so the prefix tells the
             * two apart.
             */
            private const val PLAIN_HEADER = "SQLite format 3"

            /** What an unreadable phone book is renamed to, so it is kept rather than deleted. */
            private const val UNREADABLE_SUFFIX = ".unreadable"

            /** Where the encrypted copy is built before it replaces the original. */
            private const val STAGING_SUFFIX = ".carrying-over"

            /**
             * Runs before Room opens the file and picks one of three outcomes: convert a plain
             * file, leave a file that opens under the passphrase, or rename anything else away.
             */
            fun carryOverIfNeeded(context: Context, passphrase: String) {
                val file = context.getDatabasePath(WhoCallerDatabase.DATABASE_NAME)
                // No file at the path means Room will create the encrypted database itself.
                if (!file.exists()) return

                when {
                    // The plain-text test must come first. A plain file does not open under a key,
                    // so asking opensWith first would send a readable plain database to putAside.
                    looksLikePlainText(file) -> copyIntoEncryptedFile(file, passphrase)
                    // The file is already encrypted under this install's passphrase, so nothing is
                    // done.
                    opensWith(file, passphrase) -> Unit
                    else -> {
                        // Neither plain text nor readable under this install's key:
                        // keep it aside instead of leaving it at the database path.
                        putAside(file)
                    }
                }
            }

            /**
             * Any read failure, such as an unreadable file, counts as not plain text.
             */
            private fun looksLikePlainText(file: File): Boolean = try {
                FileInputStream(file).use { input ->
                    val header = ByteArray(16)
                    // A single read that returns fewer than 16 bytes, as for a file shorter than
                    // the header, also counts as not plain.
                    input.read(header) == 16 &&
                            String(header, Charsets.US_ASCII).startsWith(PLAIN_HEADER)
                }
            } catch (e: Exception) {
                false
            }

            /**
             * Whether the phone book opens under [passphrase]. The check is a query,
             * not the open itself, since a wrong key only shows once a page is read.
             */
            private fun opensWith(file: File, passphrase: String): Boolean {
                var db: SQLiteDatabase? = null
                return try {
                    // The file is opened read-only, so checking it never writes to it.
                    db = SQLiteDatabase.openDatabase(
                        file.path,
                        passphrase.toByteArray(Charsets.UTF_8),
                        null,
                        SQLiteDatabase.OPEN_READONLY,
                        null
                    )
                    // moveToFirst makes SQLCipher read the schema page. With a wrong key that read
                    // throws, and the catch turns it into false.
                    db.rawQuery("SELECT count(*) FROM sqlite_master", null).use { it.moveToFirst() }
                    true
                } catch (e: Exception) {
                    false
                } finally {
                    // A failure on close is swallowed, so it cannot turn a true result into an
                    // exception.
                    runCatching { db?.close() }
                }
            }

            /**
             * Converts in five steps: read the version, export into a keyed staging file, check
             * that it opens, stamp the version, then swap it into place. Any exception along the
             * way puts the source file aside.
             */
            private fun copyIntoEncryptedFile(source: File, passphrase: String) {
                // The staging file sits next to the source, for example
                // whocaller_db.carrying-over, so the final rename stays within one directory.
                val staged = File(source.parentFile, source.name + STAGING_SUFFIX)

                var db: SQLiteDatabase? = null
                try {
                    // A null key opens the source as an ordinary unencrypted SQLite file.
                    db = SQLiteDatabase.openDatabase(
                        source.path,
                        null as ByteArray?,
                        null as SQLiteDatabase.CursorFactory?,
                        SQLiteDatabase.OPEN_READWRITE,
                        null as SQLiteDatabaseHook?
                    )

                    // sqlcipher_export leaves the copy at version zero, so the
                    // original's version is read here and set on the copy later.
                    var version = 0
                    db.rawQuery("PRAGMA user_version", null).use { cursor ->
                        if (cursor.moveToFirst()) version = cursor.getInt(0)
                    }

                    // The path and key are bound arguments rather than written into the statement.
                    db.execSQL(
                        "ATTACH DATABASE ? AS carried KEY ?",
                        arrayOf<Any>(staged.path, passphrase)
                    )
                    // sqlcipher_export copies schema and data from the main database into the
                    // attached one. moveToFirst steps the SELECT so that the export actually runs.
                    db.rawQuery("SELECT sqlcipher_export('carried')", null)
                        .use { it.moveToFirst() }
                    // Detaching and closing before the check releases both files, so opensWith and
                    // carryVersionOver can open the staged file on their own.
                    db.execSQL("DETACH DATABASE carried")
                    db.close()
                    // Cleared so the finally block does not close the same handle a second time.
                    db = null

                    // The copy has to open before it replaces the original.
                    if (!opensWith(staged, passphrase)) {
                        // The unverified staged copy is removed by the finally block, and the
                        // source file is renamed aside.
                        putAside(source)
                        return
                    }

                    // Left at 0, the open helper would treat the copy as a new database and call
                    // onCreate instead of running migrations from the source's version.
                    carryVersionOver(staged, passphrase, version)

                    // The original's write-ahead log and shared memory files go with it.
                    source.delete()
                    // The source's write-ahead and shared-memory files are removed with it, so
                    // they cannot be paired with the new encrypted file at the same path.
                    File(source.parentFile, source.name + "-wal").delete()
                    File(source.parentFile, source.name + "-shm").delete()
                    // After a successful rename the staging path is empty, so the delete in
                    // finally does nothing. On any earlier exit, that delete removes the partial
                    // copy.
                    staged.renameTo(source)
                } catch (e: Exception) {
                    SafeLog.w("WhoCallerDatabase", "The clear text phone book could not be carried over", e)
                    // Any exception from opening, exporting, checking or swapping ends here,
                    // leaving the source renamed aside rather than at the database path.
                    putAside(source)
                } finally {
                    runCatching { db?.close() }
                    staged.delete()
                }
            }

            /** Gives the copy the version the original had, so Room opens it at that version. */
            private fun carryVersionOver(file: File, passphrase: String, version: Int) {
                // Opens the copy with the same UTF-8 key bytes that were used to write it.
                val db = SQLiteDatabase.openDatabase(
                    file.path,
                    passphrase.toByteArray(Charsets.UTF_8),
                    null,
                    SQLiteDatabase.OPEN_READWRITE,
                    null
                )
                try {
                    db.version = version
                } finally {
                    runCatching { db.close() }
                }
            }

            /**
             * Renames rather than deletes, so the unreadable data stays on disk. Once the path is
             * free, Room creates a new empty database there.
             */
            private fun putAside(file: File) {
                try {
                    var target = File(file.parentFile, file.name + UNREADABLE_SUFFIX)
                    if (target.exists()) {
                        // If an earlier set-aside file already holds the plain name, the current
                        // time in milliseconds is appended, as in
                        // whocaller_db.unreadable-<millis>, so neither copy is overwritten.
                        target = File(file.parentFile, "${file.name}$UNREADABLE_SUFFIX-${System.currentTimeMillis()}")
                    }
                    file.renameTo(target)
                    // The -wal and -shm companions follow the main file under its new name,
                    // keeping them paired with it and away from the new database.
                    File(file.parentFile, file.name + "-wal").renameTo(File(target.parentFile, target.name + "-wal"))
                    File(file.parentFile, file.name + "-shm").renameTo(File(target.parentFile, target.name + "-shm"))

                    SafeLog.w("WhoCallerDatabase", "The phone book that could not be read was put aside")
                } catch (e: Exception) {
                    SafeLog.w("WhoCallerDatabase", "The phone book that could not be read could not be put aside", e)
                }
            }
        }

        /**
         * Wraps the open helper's callback so that every connection waits on a held
         * lock for up to [BUSY_TIMEOUT_MS] instead of failing at once.
         */
        private class WaitingBeforeTakingTheLockFactory(
            private val delegate: SupportSQLiteOpenHelper.Factory
        ) : SupportSQLiteOpenHelper.Factory {
            /**
             * Builds the real helper from the delegate with an identical configuration except for
             * the callback, which is swapped for one that sets the busy timeout first.
             */
            override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
                val callback = configuration.callback
                // Passing the wrapped callback's version keeps the schema version the open helper
                // compares against unchanged, so upgrades and downgrades see the same numbers.
                val waiting = object : SupportSQLiteOpenHelper.Callback(callback.version) {
                    override fun onConfigure(db: SupportSQLiteDatabase) {
                        db.query("PRAGMA busy_timeout = $BUSY_TIMEOUT_MS").use { it.moveToFirst() }
                        // The timeout is set before Room's own configuration, and onConfigure runs
                        // before onCreate and onUpgrade, so migrations also wait on a held lock.
                        callback.onConfigure(db)
                    }

                    override fun onCreate(db: SupportSQLiteDatabase) {
                        callback.onCreate(db)
                    }

                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                        callback.onUpgrade(db, oldVersion, newVersion)
                    }

                    // Forwarding matters here because the base callback's onDowngrade throws.
                    // Without it, the destructive downgrade fallback set on the builder would
                    // never run.
                    override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                        callback.onDowngrade(db, oldVersion, newVersion)
                    }

                    // Room does its post-open checks in this callback, so it is forwarded like the
                    // others.
                    override fun onOpen(db: SupportSQLiteDatabase) {
                        callback.onOpen(db)
                    }

                    // Forwarded so that the delegate's own corruption handling stays in force.
                    override fun onCorruption(db: SupportSQLiteDatabase) {
                        callback.onCorruption(db)
                    }
                }
                // useNoBackupDirectory and allowDataLossOnRecovery are copied as given, so
                // wrapping changes only the callback.
                return delegate.create(
                    SupportSQLiteOpenHelper.Configuration(
                        context = configuration.context,
                        name = configuration.name,
                        useNoBackupDirectory = configuration.useNoBackupDirectory,
                        allowDataLossOnRecovery = configuration.allowDataLossOnRecovery,
                        callback = waiting
                    )
                )
            }
        }
    }
}
