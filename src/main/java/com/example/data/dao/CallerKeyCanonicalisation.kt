/*
 * Files caller rows whose phone text differs from the key CallerKeyMerge.canonicalKey gives them
 * under that one key. repair first pages through every row in phone order and groups the misfiled
 * rows by key, without writing anything. Only after reading ends does it walk the groups: it moves
 * one row onto the key, writes the merged survivor over it and deletes the rest. Store keeps the
 * pass apart from the database, and RoomStore is the Room-backed one. rekeyCallers wraps repair in
 * a shared Mutex so that two passes started through it never overlap.
 */
package com.example.data.dao

import android.database.Cursor
import androidx.room.RoomDatabase
import com.example.data.model.CallerEntity
import com.example.data.model.CallerKeyMerge
import com.example.util.SafeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield

/**
 * Files the caller rows under one key - the key [CallerKeyMerge.canonicalKey] gives their number - so no two rows stand in for the same person.
 *
 * A row whose number gives no key is counted and left alone.
 */
object CallerKeyCanonicalisation {

    /** Where the caller rows are read from and written to. */
    interface Store {
        /** Up to [limit] rows whose phone sorts after [afterKey], in phone order. */
        suspend fun page(afterKey: String, limit: Int): List<CallerEntity>
        /** The keyed row, if this key is already in use. */
        suspend fun rowUnderKey(key: String): CallerEntity?
        /** Overwrites the row on this exact key with this one. */
        suspend fun writeOver(row: CallerEntity)
        /** Removes the rows on this exact phone text, and says how many. */
        suspend fun removeUnderText(text: String): Int
        /** Moves the row from [fromText] to [toKey] in one statement. Returns how many rows it moved, zero if there was none where it was told to move from. */
        suspend fun moveRow(fromText: String, toKey: String): Int
    }

    /**
     * Totals from one pass of repair. A group skipped because its row could not be moved adds to
     * neither groupsRepaired nor rowsNotUnderTheirKey.
     */
    data class Report(
        /** The rows the tool looked at. */
        val rowsRead: Int,
        /** The rows whose number held nothing to key them by: they are counted and left alone. */
        val rowsNotAPerson: Int,
        /** The numbers whose duplicates were brought together. */
        val groupsRepaired: Int,
        /** How many rows those numbers had between them. */
        val rowsNotUnderTheirKey: Int,
        /** The rows removed from under their old phone text once folded into the row under their key. */
        val rowsRemoved: Int,
    )

    /** The [Store] over the Room database; [statements] and [pageSizes] record the SQL run and the page sizes asked for, in order. */
    internal class RoomStore(
        private val database: RoomDatabase,
        private val dao: CallerDao,
    ) : Store {

        /**
         * Only page and moveRow add to this list; the calls that go through the DAO leave no
         * entry.
         */
        val statements: MutableList<String> = mutableListOf()

        val pageSizes: MutableList<Int> = mutableListOf()

        override suspend fun page(afterKey: String, limit: Int): List<CallerEntity> {
            statements.add(PAGE_SQL)
            pageSizes.add(limit)
            val list = ArrayList<CallerEntity>(limit)
            // This is keyset paging on phone, with LIMIT bound as an argument like the phone. use
            // closes the cursor even if reading throws.
            database.openHelper.writableDatabase.query(PAGE_SQL, arrayOf<Any?>(afterKey, limit)).use { cursor ->
                list.addAll(readRows(cursor))
            }
            return list
        }

        override suspend fun rowUnderKey(key: String): CallerEntity? = dao.findCallerByCanonicalKey(key)

        override suspend fun writeOver(row: CallerEntity) {
            // An update and not an insert: the row already stands under this key.
            dao.updateCaller(row)
        }

        override suspend fun removeUnderText(text: String): Int = dao.deleteCallerRowByExactPhone(text)

        override suspend fun moveRow(fromText: String, toKey: String): Int {
            statements.add(REKEY_SQL)
            // Bound, never interpolated into the SQL.
            val rows = database.openHelper.writableDatabase.compileStatement(REKEY_SQL).use { statement ->
                statement.clearBindings()
                statement.bindString(1, toKey)
                statement.bindString(2, fromText)
                // The count of changed rows is passed back as the moved count, and repair treats
                // zero as the source row having gone.
                statement.executeUpdateDelete()
            }
            // The statement bypasses the DAO, so Room's observers are told to check the tables again.
            database.invalidationTracker.refreshVersionsAsync()
            return rows
        }

        /**
         * Entities are built by column name, so a missing column throws before any row is read.
         * Integer flags read as true for any nonzero value, and null text in non-null fields
         * becomes empty.
         */
        private fun readRows(cursor: Cursor): List<CallerEntity> {
            val phoneIndex = cursor.getColumnIndexOrThrow("phone")
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            val spamIndex = cursor.getColumnIndexOrThrow("isSpam")
            val spamCategoryIndex = cursor.getColumnIndexOrThrow("spamCategory")
            val spamCountIndex = cursor.getColumnIndexOrThrow("spamCount")
            val verifiedIndex = cursor.getColumnIndexOrThrow("isVerified")
            val tagIndex = cursor.getColumnIndexOrThrow("tag")
            val locationIndex = cursor.getColumnIndexOrThrow("location")
            val carrierIndex = cursor.getColumnIndexOrThrow("carrier")
            val avatarIndex = cursor.getColumnIndexOrThrow("avatarUrl")
            val contactIndex = cursor.getColumnIndexOrThrow("isContact")
            val favoriteIndex = cursor.getColumnIndexOrThrow("isFavorite")
            val favoriteOrderIndex = cursor.getColumnIndexOrThrow("favoriteOrder")
            val notesIndex = cursor.getColumnIndexOrThrow("notes")
            val blockedIndex = cursor.getColumnIndexOrThrow("isBlocked")
            val ratingIndex = cursor.getColumnIndexOrThrow("rating")
            val ratingsCountIndex = cursor.getColumnIndexOrThrow("ratingsCount")
            val totalCallsIndex = cursor.getColumnIndexOrThrow("totalCallsCount")

            val list = ArrayList<CallerEntity>(cursor.count)
            while (cursor.moveToNext()) {
                list.add(
                    CallerEntity(
                        phone = cursor.getString(phoneIndex) ?: "",
                        name = cursor.getString(nameIndex) ?: "",
                        isSpam = cursor.getInt(spamIndex) != 0,
                        spamCategory = cursor.getString(spamCategoryIndex),
                        spamCount = cursor.getInt(spamCountIndex),
                        isVerified = cursor.getInt(verifiedIndex) != 0,
                        tag = cursor.getString(tagIndex) ?: "",
                        location = cursor.getString(locationIndex) ?: "",
                        carrier = cursor.getString(carrierIndex) ?: "",
                        avatarUrl = cursor.getString(avatarIndex),
                        isContact = cursor.getInt(contactIndex) != 0,
                        isFavorite = cursor.getInt(favoriteIndex) != 0,
                        favoriteOrder = cursor.getInt(favoriteOrderIndex),
                        notes = cursor.getString(notesIndex) ?: "",
                        isBlocked = cursor.getInt(blockedIndex) != 0,
                        rating = cursor.getFloat(ratingIndex),
                        ratingsCount = cursor.getInt(ratingsCountIndex),
                        totalCallsCount = cursor.getInt(totalCallsIndex),
                    ),
                )
            }
            return list
        }
    }

    /**
     * Runs one repair over the Room database while holding the shared lock, then logs the totals
     * before returning them.
     */
    suspend fun rekeyCallers(database: RoomDatabase, dao: CallerDao): Report {
        // One pass through this at a time.
        return lock.withLock {
            val report = repair(RoomStore(database, dao))
            SafeLog.d(
                TAG,
                "The caller rows are filed under their key: $report",
            )
            report
        }
    }

    /** The pass itself, over whatever the [store] is over. */
    suspend fun repair(store: Store): Report = withContext(Dispatchers.IO) {
        // Rows not filed under their key, grouped by the key they belong under.
        val twinned = mutableMapOf<String, MutableList<CallerEntity>>()
        var rowsRead = 0
        var rowsNotAPerson = 0
        // The page starts after the last phone read; empty to start from the first row.
        var after = ""
        // Reading ends before anything is written. A row moved onto its key mid-scan could sort
        // after the current phone and be read again.
        while (true) {
            val page = store.page(after, PAGE_SIZE)
            // A page with nothing in it, or ending on the phone it started after, is the end
            // of the rows.
            if (page.isEmpty() || page.last().phone == after) break
            for (row in page) {
                rowsRead++
                val key = CallerKeyMerge.canonicalKey(row.phone)
                // No key to file it under: counted and left where it is.
                if (key.isEmpty()) {
                    rowsNotAPerson++
                    continue
                }
                // Already under its key.
                if (row.phone == key) continue
                // Several rows can share a key: two phone texts that both give key K land in one
                // list, in the order they were read.
                twinned.getOrPut(key) { mutableListOf() }.add(row)
            }
            // Lets other coroutines run between pages, and throws here if the pass has been
            // cancelled.
            yield()
            // The next page starts strictly after the last phone on this one, because the query
            // compares with >.
            after = page.last().phone
        }

        var repairedKeys = 0
        var movedRows = 0
        var removedRows = 0
        for ((key, rows) in twinned) {
            val keyed = store.rowUnderKey(key)
            // Rows not marked as spam come first.
            val ordered = rows.sortedBy { it.isSpam }

            // With a row under the key, the others are merged into it; if it is marked as
            // spam, the others are merged first and it is merged in last. With no row under
            // the key, the first of the others takes the key and the rest are merged into it.
            val survivor = when {
                // sortedBy on a Boolean puts false first and is stable, so rows not marked as spam
                // keep their phone order. Example: A1 and A2 both give key K, nothing stands under
                // K, and A2 is spam. The seed is A1 renamed to K, and A2 is merged into it.
                keyed == null -> ordered.drop(1).fold(ordered.first().copy(phone = key)) { merged, row -> CallerKeyMerge.merge(merged, row) }
                // The keyed row is the last argument merged, after every misfiled row has been
                // folded into a seed taken from the first of them.
                keyed.isSpam -> CallerKeyMerge.merge(ordered.drop(1).fold(ordered.first().copy(phone = key)) { merged, row -> CallerKeyMerge.merge(merged, row) }, keyed)
                else -> ordered.fold(keyed) { merged, row -> CallerKeyMerge.merge(merged, row) }
            }.copy(phone = key)

            // The survivor is written before the other rows are removed.
            val source = keyed?.phone ?: ordered.first().phone
            // A row already under its key is not moved, only written over.
            if (source != key) {
                // In the example, source is A1, which differs from K. A1's row is renamed to K in
                // place, so a row exists under K for the update in writeOver to land on.
                val moved = store.moveRow(source, key)
                if (moved <= 0) {
                    // The row to move was not there: the group is skipped.
                    SafeLog.w(TAG, "A caller row was not there to be moved to its key")
                    // Nothing has been written for this group yet, so skipping it leaves its rows
                    // as they were.
                    continue
                }
            }
            store.writeOver(survivor)
            // The other rows have been merged into the survivor and are removed from under
            // their old phone text; the survivor's row is never among them.
            for (row in rows) {
                // In the example only A2 is deleted, since A1 now stands under K as the source.
                // removedRows grows by one while rowsNotUnderTheirKey grows by two.
                if (row.phone != key && row.phone != source) removedRows += store.removeUnderText(row.phone)
            }
            repairedKeys++
            movedRows += rows.size
            yield()
        }
        // Arguments follow the Report fields by position: repairedKeys fills groupsRepaired and
        // movedRows fills rowsNotUnderTheirKey.
        Report(rowsRead, rowsNotAPerson, repairedKeys, movedRows, removedRows)
    }

    private const val TAG = "CallerKeyCanonicalisation"

    /** Reads one page of callers after a phone, in phone order. */
    internal const val PAGE_SQL = "SELECT * FROM callers WHERE phone > ? ORDER BY phone ASC LIMIT ?"

    /** Moves a caller row to a new phone key. */
    internal const val REKEY_SQL = "UPDATE callers SET phone = ? WHERE phone = ?"

    /**
     * Rows asked for per page. Each page list is dropped after it is read, while the grouped
     * misfiled rows stay in memory until the pass ends.
     */
    internal const val PAGE_SIZE = 200

    /**
     * Only rekeyCallers takes this lock; calling repair directly does not.
     */
    private val lock = Mutex()
}
