/*
 * Stand-in for SQLCipher's SupportOpenHelperFactory, the open helper factory Room is given. It
 * hands every open on to androidx.sqlite's framework helper, plain SQLite, which Robolectric runs.
 * The database is NOT encrypted under this stand-in: the key is accepted and ignored.
 */
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

@Suppress("UNUSED_PARAMETER")
class SupportOpenHelperFactory(
    password: ByteArray?,
    hook: SQLiteDatabaseHook?,
    enableWriteAheadLogging: Boolean,
) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
