/*
 * Stand-in for SQLCipher's SQLiteDatabaseHook, the callback run around keying a connection. The
 * database is NOT encrypted under this stand-in, so there is nothing to hook; the type is only
 * passed as null.
 */
package net.zetetic.database.sqlcipher

interface SQLiteDatabaseHook
