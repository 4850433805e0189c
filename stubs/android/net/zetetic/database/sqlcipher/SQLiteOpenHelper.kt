/*
 * Stand-in for SQLCipher's SQLiteOpenHelper: creates or upgrades a named database through the
 * platform's plain SQLiteOpenHelper, which Robolectric runs, and hands the subclass this package's
 * SQLiteDatabase. The database is NOT encrypted under this stand-in: the key is accepted and
 * ignored.
 */
package net.zetetic.database.sqlcipher

import android.content.Context
import android.database.DatabaseErrorHandler

@Suppress("UNUSED_PARAMETER")
abstract class SQLiteOpenHelper(
    context: Context,
    name: String?,
    password: ByteArray?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
    minimumSupportedVersion: Int,
    errorHandler: DatabaseErrorHandler?,
    hook: SQLiteDatabaseHook?,
    enableWriteAheadLogging: Boolean,
) {
    private val helper = object : android.database.sqlite.SQLiteOpenHelper(context, name, null, version, errorHandler) {
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) =
            this@SQLiteOpenHelper.onCreate(SQLiteDatabase(db))

        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(SQLiteDatabase(db), oldVersion, newVersion)
    }

    abstract fun onCreate(db: SQLiteDatabase)

    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    /** Opens the database for writing, creating or upgrading it first. */
    val writableDatabase: SQLiteDatabase
        get() = SQLiteDatabase(helper.writableDatabase)
}
