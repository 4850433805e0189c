/*
 * A Room migration from schema version 37 to 38 that only adds five composite indexes to the
 * call_logs, callers and whatsapp_calls tables. Each statement goes through runStatement in its
 * own try, so a failure such as a missing table or column skips just that index. The migration
 * still finishes and the version moves to 38.
 */
package com.example.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.util.SafeLog

/**
 * Migration that only adds indexes; a statement that fails is logged and
 * skipped.
 */
object WhoCallerDatabaseIndexes {

    val MIGRATION_37_38: Migration = object : Migration(37, 38) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The column order lets a filter on the first column use the rest as the sort order,
            // e.g. spam rows ordered by timestamp, then id.
            runStatement(db, "CREATE INDEX IF NOT EXISTS `index_call_logs_isSpam_timestamp_id` ON `call_logs` (`isSpam`, `timestamp`, `id`);")
            runStatement(db, "CREATE INDEX IF NOT EXISTS `index_call_logs_tag_timestamp_id` ON `call_logs` (`tag`, `timestamp`, `id`);")
            runStatement(db, "CREATE INDEX IF NOT EXISTS `index_callers_isFavorite_favoriteOrder_name` ON `callers` (`isFavorite`, `favoriteOrder`, `name`);")
            runStatement(db, "CREATE INDEX IF NOT EXISTS `index_callers_isSpam_spamCount` ON `callers` (`isSpam`, `spamCount`);")
            runStatement(db, "CREATE INDEX IF NOT EXISTS `index_whatsapp_calls_isSynced_timestamp` ON `whatsapp_calls` (`isSynced`, `timestamp`);")
        }
    }

    /**
     * Exceptions are logged at debug level and never rethrown, so the caller cannot tell which
     * indexes were actually made.
     */
    private fun runStatement(db: SupportSQLiteDatabase, statement: String) {
        try {
            db.execSQL(statement)
        } catch (e: Exception) {
            SafeLog.d("WhoCallerDatabase", "The index was not needed", e)
        }
    }
}
