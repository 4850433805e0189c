/*
 * A Room callback that asks for write-ahead journal mode each time the database is opened, and
 * adds a call_alarms table when the database file is first created. Both steps catch any exception
 * and write it to the debug log, so opening or creating the database still goes on.
 */
package com.example.data.db

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.util.SafeLog

class WhoCallerDatabaseCallback : RoomDatabase.Callback() {
    override fun onOpen(db: SupportSQLiteDatabase) {
        super.onOpen(db)
        try {
            db.query("PRAGMA journal_mode = WAL;").use { cursor ->
                if (cursor.moveToFirst()) {
                    val resultMode = cursor.getString(0)
                    if (!resultMode.equals("wal", ignoreCase = true)) {
                        SafeLog.d("WhoCallerDatabase", "The journal mode is still $resultMode")
                    }
                }
            }
        } catch (e: Exception) {
            SafeLog.d("WhoCallerDatabase", "The journal mode was not needed", e)
        }
    }

    /**
     * Room calls this only once, when the file is first created and after its own tables exist, so
     * databases that already exist never get the table from this step.
     */
    override fun onCreate(db: SupportSQLiteDatabase) {
        super.onCreate(db)
        try {
            // create call alarms table statement
            val createAlarmsTableQuery = """
                CREATE TABLE IF NOT EXISTS `call_alarms` (
                    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    `title` TEXT NOT NULL,
                    `contactName` TEXT NOT NULL DEFAULT '',
                    `targetPhone` TEXT NOT NULL DEFAULT '',
                    `hour` INTEGER NOT NULL DEFAULT 0,
                    `minute` INTEGER NOT NULL DEFAULT 0,
                    `repeatType` TEXT NOT NULL DEFAULT 'DAILY',
                    `lookbackHours` INTEGER NOT NULL DEFAULT 12,
                    `isEnabled` INTEGER NOT NULL DEFAULT 1,
                    `lastTriggeredDate` TEXT NOT NULL DEFAULT '',
                    `alarmType` TEXT NOT NULL DEFAULT 'CALL',
                    `actionType` TEXT NOT NULL DEFAULT 'PRAYING',
                    `targetDurationSec` INTEGER NOT NULL DEFAULT 15,
                    `failsafeEnabled` INTEGER NOT NULL DEFAULT 1,
                    `referenceVideoPath` TEXT NOT NULL DEFAULT '',
                    `referenceMotionSignature` TEXT NOT NULL DEFAULT '',
                    `createdAt` INTEGER NOT NULL DEFAULT 0,
                    `targetType` TEXT NOT NULL DEFAULT 'SELF',
                    `targetDeviceId` TEXT NOT NULL DEFAULT '',
                    `targetRecipientName` TEXT NOT NULL DEFAULT '',
                    `taskNotes` TEXT NOT NULL DEFAULT '',
                    `priority` TEXT NOT NULL DEFAULT 'NORMAL'
                )
            """.trimIndent()
            db.execSQL(createAlarmsTableQuery)
        } catch (e: Exception) {
            SafeLog.d("WhoCallerDatabase", "The schema statement was not needed", e)
        }
    }
}
