/*
 * Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SQLiteDatabase, whose native library is
 * built for Android only. It hands every call on to the platform's plain SQLite, which Robolectric
 * runs. The database is NOT encrypted under this stand-in: the key is accepted and ignored.
 * SQLCipher's two key-related statements used to carry a plain file over, ATTACH ... KEY and
 * SELECT sqlcipher_export(...), are carried out as a plain attach and a plain copy of every table.
 */
package net.zetetic.database.sqlcipher

import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor

/** One open database; [db] is the platform SQLite handle that does the work. */
class SQLiteDatabase internal constructor(internal val db: android.database.sqlite.SQLiteDatabase) {

    /** Builds cursors in SQLCipher; only passed as null here. */
    interface CursorFactory

    /** The schema version kept in the file's user_version. */
    var version: Int
        get() = db.version
        set(value) {
            db.version = value
        }

    /** Runs [sql] with its arguments bound as text; `sqlcipher_export('name')` copies main into name. */
    fun rawQuery(sql: String, selectionArgs: Array<out Any?>?): Cursor {
        val export = EXPORT.find(sql)
        if (export != null) {
            exportInto(export.groupValues[1])
            return MatrixCursor(arrayOf("sqlcipher_export")).apply { addRow(arrayOf<Any?>(null)) }
        }
        return db.rawQuery(sql, selectionArgs?.map { it?.toString() }?.toTypedArray())
    }

    fun execSQL(sql: String) = db.execSQL(sql)

    /**
     * An `ATTACH ... KEY ?` drops its key clause and the key argument, since nothing is keyed. The
     * attached file is created first, as SQLCipher does: a connection opened without the create
     * flag cannot attach a file that does not exist yet.
     */
    fun execSQL(sql: String, bindArgs: Array<out Any?>) {
        if (ATTACH_KEY.containsMatchIn(sql)) {
            java.io.File(bindArgs.first().toString()).createNewFile()
            db.execSQL(sql.replace(ATTACH_KEY, ""), bindArgs.dropLast(1).toTypedArray())
        } else {
            db.execSQL(sql, bindArgs)
        }
    }

    fun insertWithOnConflict(table: String, nullColumnHack: String?, initialValues: ContentValues, conflictAlgorithm: Int): Long =
        db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm)

    fun close() = db.close()

    /** Re-creates every table, index and view of main in [schema] and copies the rows over. */
    private fun exportInto(schema: String) {
        val objects = mutableListOf<Triple<String, String, String>>()
        db.rawQuery("SELECT type, name, sql FROM sqlite_master WHERE sql IS NOT NULL AND name NOT LIKE 'sqlite_%' ORDER BY type = 'table' DESC", null).use {
            while (it.moveToNext()) objects += Triple(it.getString(0), it.getString(1), it.getString(2))
        }
        for ((type, name, sql) in objects) {
            db.execSQL(sql.replaceFirst(Regex("""(?i)^(CREATE\s+(?:UNIQUE\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\s+(?:IF\s+NOT\s+EXISTS\s+)?)"""), "$1`$schema`."))
            if (type == "table") db.execSQL("INSERT INTO `$schema`.`$name` SELECT * FROM main.`$name`")
        }
    }

    companion object {
        const val OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE
        const val OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY
        const val CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE

        private val EXPORT = Regex("""(?i)sqlcipher_export\('([^']+)'\)""")
        private val ATTACH_KEY = Regex("""(?i)\s+KEY\s+\?\s*$""")

        /** Opens the file at [path]; [password] and [hook] have no effect under this stand-in. */
        @JvmStatic
        fun openDatabase(path: String, password: ByteArray?, factory: CursorFactory?, flags: Int, hook: SQLiteDatabaseHook?): SQLiteDatabase =
            SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags))
    }
}
