/*
 * Wraps another open helper callback and adds connection settings to its configure step, while
 * every other lifecycle event is passed straight through. The settings run before the wrapped
 * onConfigure, so the wrapped callback always sees an already tuned connection. The busy timeout
 * and the other settings sit in separate try blocks, so a failure in one does not stop the other.
 */
package com.example.data.db

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.example.util.SafeLog

/**
 * Wraps an open helper callback so that each connection waits up to 10 seconds
 * for a lock before failing, and applies the connection settings, before
 * handing every event on to the wrapped callback.
 */
class BusyTimeoutCallback(
    private val delegate: SupportSQLiteOpenHelper.Callback,
    version: Int
) : SupportSQLiteOpenHelper.Callback(version) {

    override fun onConfigure(db: SupportSQLiteDatabase) {
        // Apply busy_timeout
        try {
            val cursor = db.query("PRAGMA busy_timeout = 10000")
            cursor.use { it.moveToFirst() }
        } catch (e: Exception) {
            SafeLog.e("WhoCallerDatabase", "The waiting time before the lock could not be set", e)
        }

        // All four settings share one try, so the first that throws skips the rest of them.
        try {
            db.execSQL("PRAGMA synchronous = NORMAL;")
            // A negative cache size is counted in KiB, so -32000 gives about 32,000 KiB of page
            // cache; mmap_size 67108864 is 64 MiB of memory-mapped I/O.
            db.execSQL("PRAGMA cache_size = -32000;")
            db.execSQL("PRAGMA temp_store = MEMORY;")
            db.query("PRAGMA mmap_size = 67108864").use { it.moveToFirst() }
        } catch (e: Exception) {
            SafeLog.d("WhoCallerDatabase", "The connection settings were not needed", e)
        }

        delegate.onConfigure(db)
    }

    override fun onCreate(db: SupportSQLiteDatabase) {
        delegate.onCreate(db)
    }

    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
        delegate.onUpgrade(db, oldVersion, newVersion)
    }

    override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
        delegate.onDowngrade(db, oldVersion, newVersion)
    }

    override fun onOpen(db: SupportSQLiteDatabase) {
        delegate.onOpen(db)
    }

    override fun onCorruption(db: SupportSQLiteDatabase) {
        delegate.onCorruption(db)
    }
}
