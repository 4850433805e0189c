/*
 * Maps rows of the callers table into CallerEntity objects for four queries, two of them live and
 * two one-shot. Each method prepares its SQL on a connection that Room provides, resolves every
 * column index by name once, and then steps through the rows. For each row it turns integer flags
 * into Booleans, checks nullable columns before reading them, and passes all twenty-two values by
 * position to the CallerEntity constructor. Methods returning Flow use createFlow, which watches
 * the callers table and runs the block again after writes to it. Suspend methods use
 * performSuspending for a single read-only pass. The only state shared between calls is the
 * RoomDatabase given to the constructor.
 */
package com.example.data.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallerEntity
import kotlinx.coroutines.flow.Flow

/**
 * Implements CallerDao on top of the given RoomDatabase. Room manages the connections, so this
 * class opens and closes only prepared statements. The suppressions cover warnings about casts and
 * unused lambda parameters.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
public class CallerDao_Impl(
  private val __db: RoomDatabase,
) : CallerDao {
  /**
   * Returns a Flow of contacts that are not flagged as spam and that have a usable display name,
   * sorted case-insensitively by name and capped at 5000 rows. Each time the callers table
   * changes, the whole query runs again and a new list is emitted, so collectors get complete
   * snapshots rather than deltas. When nothing matches, the Flow emits an empty list.
   */
  public override fun getContacts(): Flow<List<CallerEntity>> {
    // A row is kept only if its trimmed name is non-empty and its lowercased trimmed form is not
    // one of the listed placeholders, so "  Unknown Caller " is dropped. The NOT (...) clause then
    // removes names that are just the phone number. It strips '+', spaces, '-', '(' and ')' from
    // both values; if each still has at least 7 characters and they match whole or in their last
    // 10 characters, the row is excluded. Example: name "555-123-4567" becomes "5551234567" and
    // phone "+1 555 123 4567" becomes "15551234567". They differ as a whole but share the last 10
    // characters, so the row is excluded.
    val _sql: String = "SELECT * FROM callers WHERE isContact = 1 AND isSpam = 0 AND name IS NOT NULL AND TRIM(name) != '' AND LOWER(TRIM(name)) NOT IN ('unknown', 'unknown caller', 'unknown number', 'private number', 'no name', 'null') AND NOT (LENGTH(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')) >= 7 AND LENGTH(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')) >= 7 AND (REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '') = REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '') OR SUBSTR(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', ''), -10) = SUBSTR(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', ''), -10))) ORDER BY name COLLATE NOCASE ASC LIMIT 5000"
    // Passing false runs the block outside a transaction. The "callers" array lists the tables
    // whose invalidation triggers the block again, so a query reading other tables would have to
    // list them here to stay live.
    return createFlow(__db, false, arrayOf("callers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement whether all rows map successfully or a read throws
      // partway through.
      try {
        // Indices are looked up by column name once per run, not once per row, so the physical
        // column order does not matter. A renamed or dropped column makes this throw before any
        // row is read.
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsSpam: Int = getColumnIndexOrThrow(_stmt, "isSpam")
        val _columnIndexOfSpamCategory: Int = getColumnIndexOrThrow(_stmt, "spamCategory")
        val _columnIndexOfSpamCount: Int = getColumnIndexOrThrow(_stmt, "spamCount")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCarrier: Int = getColumnIndexOrThrow(_stmt, "carrier")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfIsContact: Int = getColumnIndexOrThrow(_stmt, "isContact")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfFavoriteOrder: Int = getColumnIndexOrThrow(_stmt, "favoriteOrder")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfRatingsCount: Int = getColumnIndexOrThrow(_stmt, "ratingsCount")
        val _columnIndexOfTotalCallsCount: Int = getColumnIndexOrThrow(_stmt, "totalCallsCount")
        val _columnIndexOfSpamScore: Int = getColumnIndexOrThrow(_stmt, "spamScore")
        val _columnIndexOfSpamCategoryId: Int = getColumnIndexOrThrow(_stmt, "spamCategoryId")
        val _columnIndexOfVerdictVersion: Int = getColumnIndexOrThrow(_stmt, "verdictVersion")
        val _columnIndexOfCacheTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "cacheTtlSeconds")
        // Rows are added in the order the ORDER BY clause returns them; nothing is sorted or
        // deduplicated in Kotlin.
        val _result: MutableList<CallerEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so zero matches leave
        // the list empty.
        while (_stmt.step()) {
          val _item: CallerEntity
          val _tmpPhone: String
          // phone and name are read with getText without a null check, so these columns are
          // treated as non-null. In this query the WHERE clause already excludes a null name.
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsSpam: Boolean
          val _tmp: Int
          // SQLite stores Booleans as integers, and any non-zero value maps to true, not just 1. A
          // stored 2 therefore reads as true here, while the WHERE clause's isSpam = 0 and
          // isContact = 1 tests compare exact values.
          _tmp = _stmt.getLong(_columnIndexOfIsSpam).toInt()
          _tmpIsSpam = _tmp != 0
          // Nullable text columns are checked with isNull first, so SQL NULL becomes Kotlin null
          // instead of being read as text.
          val _tmpSpamCategory: String?
          if (_stmt.isNull(_columnIndexOfSpamCategory)) {
            _tmpSpamCategory = null
          } else {
            _tmpSpamCategory = _stmt.getText(_columnIndexOfSpamCategory)
          }
          val _tmpSpamCount: Int
          // Integer columns are fetched as 64-bit values and narrowed with toInt(), which keeps
          // only the low 32 bits. A stored value above Int.MAX_VALUE comes back wrapped.
          _tmpSpamCount = _stmt.getLong(_columnIndexOfSpamCount).toInt()
          val _tmpIsVerified: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp_1 != 0
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCarrier: String
          _tmpCarrier = _stmt.getText(_columnIndexOfCarrier)
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpIsContact: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsContact).toInt()
          _tmpIsContact = _tmp_2 != 0
          val _tmpIsFavorite: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_3 != 0
          val _tmpFavoriteOrder: Int
          _tmpFavoriteOrder = _stmt.getLong(_columnIndexOfFavoriteOrder).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpIsBlocked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp_4 != 0
          val _tmpRating: Float
          // rating is read as a double and narrowed to Float, so the entity holds about seven
          // significant digits.
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpRatingsCount: Int
          _tmpRatingsCount = _stmt.getLong(_columnIndexOfRatingsCount).toInt()
          val _tmpTotalCallsCount: Int
          _tmpTotalCallsCount = _stmt.getLong(_columnIndexOfTotalCallsCount).toInt()
          val _tmpSpamScore: Int
          _tmpSpamScore = _stmt.getLong(_columnIndexOfSpamScore).toInt()
          val _tmpSpamCategoryId: String?
          if (_stmt.isNull(_columnIndexOfSpamCategoryId)) {
            _tmpSpamCategoryId = null
          } else {
            _tmpSpamCategoryId = _stmt.getText(_columnIndexOfSpamCategoryId)
          }
          val _tmpVerdictVersion: String?
          if (_stmt.isNull(_columnIndexOfVerdictVersion)) {
            _tmpVerdictVersion = null
          } else {
            _tmpVerdictVersion = _stmt.getText(_columnIndexOfVerdictVersion)
          }
          // cacheTtlSeconds stays a Long with no narrowing, unlike the other integer columns, and
          // is null when the column is NULL.
          val _tmpCacheTtlSeconds: Long?
          if (_stmt.isNull(_columnIndexOfCacheTtlSeconds)) {
            _tmpCacheTtlSeconds = null
          } else {
            _tmpCacheTtlSeconds = _stmt.getLong(_columnIndexOfCacheTtlSeconds)
          }
          // The arguments are positional and must follow CallerEntity's constructor parameter
          // order exactly. If that constructor is reordered without updating this call, values of
          // the same type, such as tag, location and carrier, are swapped with no error.
          _item =
              CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
          _result.add(_item)
        }
        // The list is the block's result, which createFlow emits as the next value.
        _result
      } finally {
        // Closing here releases the prepared statement; the connection itself stays with Room.
        _stmt.close()
      }
    }
  }

  /**
   * Suspends and returns one snapshot of the same contact set as getContacts, with the same
   * filters and ordering but no row limit, so it can return more than 5000 entries. It does not
   * react to later changes in the table.
   */
  public override suspend fun getAllContactsList(): List<CallerEntity> {
    // The filter matches getContacts except that there is no LIMIT, so a change to the name rules
    // must be made in both strings to keep the live and one-shot results consistent. Only '+',
    // space, '-', '(' and ')' are stripped before the comparison, so a name like "555.123.4567"
    // keeps its dots and does not match phone "5551234567". Example of a whole match: name "+1
    // (555) 123-4567" and phone "15551234567" both reduce to "15551234567", which has 11
    // characters, so the row is excluded.
    val _sql: String = "SELECT * FROM callers WHERE isContact = 1 AND isSpam = 0 AND name IS NOT NULL AND TRIM(name) != '' AND LOWER(TRIM(name)) NOT IN ('unknown', 'unknown caller', 'unknown number', 'private number', 'no name', 'null') AND NOT (LENGTH(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')) >= 7 AND LENGTH(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')) >= 7 AND (REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '') = REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '') OR SUBSTR(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', ''), -10) = SUBSTR(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', ''), -10))) ORDER BY name COLLATE NOCASE ASC"
    // The first flag marks the work as read-only and the second asks for no transaction. The
    // coroutine suspends until the block returns its list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsSpam: Int = getColumnIndexOrThrow(_stmt, "isSpam")
        val _columnIndexOfSpamCategory: Int = getColumnIndexOrThrow(_stmt, "spamCategory")
        val _columnIndexOfSpamCount: Int = getColumnIndexOrThrow(_stmt, "spamCount")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCarrier: Int = getColumnIndexOrThrow(_stmt, "carrier")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfIsContact: Int = getColumnIndexOrThrow(_stmt, "isContact")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfFavoriteOrder: Int = getColumnIndexOrThrow(_stmt, "favoriteOrder")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfRatingsCount: Int = getColumnIndexOrThrow(_stmt, "ratingsCount")
        val _columnIndexOfTotalCallsCount: Int = getColumnIndexOrThrow(_stmt, "totalCallsCount")
        val _columnIndexOfSpamScore: Int = getColumnIndexOrThrow(_stmt, "spamScore")
        val _columnIndexOfSpamCategoryId: Int = getColumnIndexOrThrow(_stmt, "spamCategoryId")
        val _columnIndexOfVerdictVersion: Int = getColumnIndexOrThrow(_stmt, "verdictVersion")
        val _columnIndexOfCacheTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "cacheTtlSeconds")
        // Each of the four methods has its own copy of this row mapping, so a new CallerEntity
        // field has to be read in all of them.
        val _result: MutableList<CallerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallerEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsSpam: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSpam).toInt()
          _tmpIsSpam = _tmp != 0
          val _tmpSpamCategory: String?
          if (_stmt.isNull(_columnIndexOfSpamCategory)) {
            _tmpSpamCategory = null
          } else {
            _tmpSpamCategory = _stmt.getText(_columnIndexOfSpamCategory)
          }
          val _tmpSpamCount: Int
          _tmpSpamCount = _stmt.getLong(_columnIndexOfSpamCount).toInt()
          val _tmpIsVerified: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp_1 != 0
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCarrier: String
          _tmpCarrier = _stmt.getText(_columnIndexOfCarrier)
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpIsContact: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsContact).toInt()
          _tmpIsContact = _tmp_2 != 0
          val _tmpIsFavorite: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_3 != 0
          val _tmpFavoriteOrder: Int
          _tmpFavoriteOrder = _stmt.getLong(_columnIndexOfFavoriteOrder).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpIsBlocked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp_4 != 0
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpRatingsCount: Int
          _tmpRatingsCount = _stmt.getLong(_columnIndexOfRatingsCount).toInt()
          val _tmpTotalCallsCount: Int
          _tmpTotalCallsCount = _stmt.getLong(_columnIndexOfTotalCallsCount).toInt()
          val _tmpSpamScore: Int
          _tmpSpamScore = _stmt.getLong(_columnIndexOfSpamScore).toInt()
          val _tmpSpamCategoryId: String?
          if (_stmt.isNull(_columnIndexOfSpamCategoryId)) {
            _tmpSpamCategoryId = null
          } else {
            _tmpSpamCategoryId = _stmt.getText(_columnIndexOfSpamCategoryId)
          }
          val _tmpVerdictVersion: String?
          if (_stmt.isNull(_columnIndexOfVerdictVersion)) {
            _tmpVerdictVersion = null
          } else {
            _tmpVerdictVersion = _stmt.getText(_columnIndexOfVerdictVersion)
          }
          val _tmpCacheTtlSeconds: Long?
          if (_stmt.isNull(_columnIndexOfCacheTtlSeconds)) {
            _tmpCacheTtlSeconds = null
          } else {
            _tmpCacheTtlSeconds = _stmt.getLong(_columnIndexOfCacheTtlSeconds)
          }
          _item =
              CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
          _result.add(_item)
        }
        // The filled list goes straight back to the caller of performSuspending. An empty result
        // is an empty list, never null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Suspends and returns every row of callers with no filter and no limit, so the list size grows
   * with the whole table.
   */
  public override suspend fun getAllCallersList(): List<CallerEntity> {
    // A plain ORDER BY name uses SQLite's default binary collation, unlike the NOCASE ordering in
    // the contact queries. As a result "Zed" sorts before "adam", and this list can order the same
    // names differently from the contact lists.
    val _sql: String = "SELECT * FROM callers ORDER BY name ASC"
    // Uses the same read-only, non-transactional, one-shot execution as getAllContactsList.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsSpam: Int = getColumnIndexOrThrow(_stmt, "isSpam")
        val _columnIndexOfSpamCategory: Int = getColumnIndexOrThrow(_stmt, "spamCategory")
        val _columnIndexOfSpamCount: Int = getColumnIndexOrThrow(_stmt, "spamCount")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCarrier: Int = getColumnIndexOrThrow(_stmt, "carrier")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfIsContact: Int = getColumnIndexOrThrow(_stmt, "isContact")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfFavoriteOrder: Int = getColumnIndexOrThrow(_stmt, "favoriteOrder")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfRatingsCount: Int = getColumnIndexOrThrow(_stmt, "ratingsCount")
        val _columnIndexOfTotalCallsCount: Int = getColumnIndexOrThrow(_stmt, "totalCallsCount")
        val _columnIndexOfSpamScore: Int = getColumnIndexOrThrow(_stmt, "spamScore")
        val _columnIndexOfSpamCategoryId: Int = getColumnIndexOrThrow(_stmt, "spamCategoryId")
        val _columnIndexOfVerdictVersion: Int = getColumnIndexOrThrow(_stmt, "verdictVersion")
        val _columnIndexOfCacheTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "cacheTtlSeconds")
        val _result: MutableList<CallerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallerEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsSpam: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSpam).toInt()
          _tmpIsSpam = _tmp != 0
          val _tmpSpamCategory: String?
          if (_stmt.isNull(_columnIndexOfSpamCategory)) {
            _tmpSpamCategory = null
          } else {
            _tmpSpamCategory = _stmt.getText(_columnIndexOfSpamCategory)
          }
          val _tmpSpamCount: Int
          _tmpSpamCount = _stmt.getLong(_columnIndexOfSpamCount).toInt()
          val _tmpIsVerified: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp_1 != 0
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCarrier: String
          _tmpCarrier = _stmt.getText(_columnIndexOfCarrier)
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpIsContact: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsContact).toInt()
          // No WHERE clause restricts isContact in this query, so the flag varies between rows.
          // Callers of this method can use it to tell contacts from other numbers.
          _tmpIsContact = _tmp_2 != 0
          val _tmpIsFavorite: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_3 != 0
          val _tmpFavoriteOrder: Int
          _tmpFavoriteOrder = _stmt.getLong(_columnIndexOfFavoriteOrder).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpIsBlocked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp_4 != 0
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpRatingsCount: Int
          _tmpRatingsCount = _stmt.getLong(_columnIndexOfRatingsCount).toInt()
          val _tmpTotalCallsCount: Int
          _tmpTotalCallsCount = _stmt.getLong(_columnIndexOfTotalCallsCount).toInt()
          val _tmpSpamScore: Int
          _tmpSpamScore = _stmt.getLong(_columnIndexOfSpamScore).toInt()
          val _tmpSpamCategoryId: String?
          if (_stmt.isNull(_columnIndexOfSpamCategoryId)) {
            _tmpSpamCategoryId = null
          } else {
            _tmpSpamCategoryId = _stmt.getText(_columnIndexOfSpamCategoryId)
          }
          val _tmpVerdictVersion: String?
          if (_stmt.isNull(_columnIndexOfVerdictVersion)) {
            _tmpVerdictVersion = null
          } else {
            _tmpVerdictVersion = _stmt.getText(_columnIndexOfVerdictVersion)
          }
          val _tmpCacheTtlSeconds: Long?
          if (_stmt.isNull(_columnIndexOfCacheTtlSeconds)) {
            _tmpCacheTtlSeconds = null
          } else {
            _tmpCacheTtlSeconds = _stmt.getLong(_columnIndexOfCacheTtlSeconds)
          }
          // Same positional constructor call as in the other methods, with the same dependence on
          // parameter order.
          _item =
              CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
          _result.add(_item)
        }
        // The list holds one entity per table row, in binary name order.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a live list of callers flagged as spam, highest spamCount first, with at most 2000
   * entries. Invalidation is per table, so it emits again after any change to callers, including
   * changes that only touch non-spam rows.
   */
  public override fun getSpammers(): Flow<List<CallerEntity>> {
    // isSpam = 1 matches exactly 1, so a row storing another non-zero value is left out here, even
    // though the mapping below would read it as true. Rows with the same spamCount come back in no
    // guaranteed order. Beyond 2000 rows, the entries with the lowest counts are cut off.
    val _sql: String = "SELECT * FROM callers WHERE isSpam = 1 ORDER BY spamCount DESC LIMIT 2000"
    // Watches only the callers table, as getContacts does.
    return createFlow(__db, false, arrayOf("callers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfIsSpam: Int = getColumnIndexOrThrow(_stmt, "isSpam")
        val _columnIndexOfSpamCategory: Int = getColumnIndexOrThrow(_stmt, "spamCategory")
        val _columnIndexOfSpamCount: Int = getColumnIndexOrThrow(_stmt, "spamCount")
        val _columnIndexOfIsVerified: Int = getColumnIndexOrThrow(_stmt, "isVerified")
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfCarrier: Int = getColumnIndexOrThrow(_stmt, "carrier")
        val _columnIndexOfAvatarUrl: Int = getColumnIndexOrThrow(_stmt, "avatarUrl")
        val _columnIndexOfIsContact: Int = getColumnIndexOrThrow(_stmt, "isContact")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfFavoriteOrder: Int = getColumnIndexOrThrow(_stmt, "favoriteOrder")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfIsBlocked: Int = getColumnIndexOrThrow(_stmt, "isBlocked")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfRatingsCount: Int = getColumnIndexOrThrow(_stmt, "ratingsCount")
        val _columnIndexOfTotalCallsCount: Int = getColumnIndexOrThrow(_stmt, "totalCallsCount")
        val _columnIndexOfSpamScore: Int = getColumnIndexOrThrow(_stmt, "spamScore")
        val _columnIndexOfSpamCategoryId: Int = getColumnIndexOrThrow(_stmt, "spamCategoryId")
        val _columnIndexOfVerdictVersion: Int = getColumnIndexOrThrow(_stmt, "verdictVersion")
        val _columnIndexOfCacheTtlSeconds: Int = getColumnIndexOrThrow(_stmt, "cacheTtlSeconds")
        val _result: MutableList<CallerEntity> = mutableListOf()
        // Rows arrive highest spamCount first, and the loop keeps that order.
        while (_stmt.step()) {
          val _item: CallerEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsSpam: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSpam).toInt()
          // Always true for rows from this query, because of the isSpam = 1 filter.
          _tmpIsSpam = _tmp != 0
          val _tmpSpamCategory: String?
          if (_stmt.isNull(_columnIndexOfSpamCategory)) {
            _tmpSpamCategory = null
          } else {
            _tmpSpamCategory = _stmt.getText(_columnIndexOfSpamCategory)
          }
          val _tmpSpamCount: Int
          // spamCount drives this query's ordering, so the list is non-increasing in this field as
          // long as the stored values fit in an Int.
          _tmpSpamCount = _stmt.getLong(_columnIndexOfSpamCount).toInt()
          val _tmpIsVerified: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsVerified).toInt()
          _tmpIsVerified = _tmp_1 != 0
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpLocation: String
          _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          val _tmpCarrier: String
          _tmpCarrier = _stmt.getText(_columnIndexOfCarrier)
          val _tmpAvatarUrl: String?
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl)
          }
          val _tmpIsContact: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsContact).toInt()
          _tmpIsContact = _tmp_2 != 0
          val _tmpIsFavorite: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_3 != 0
          val _tmpFavoriteOrder: Int
          _tmpFavoriteOrder = _stmt.getLong(_columnIndexOfFavoriteOrder).toInt()
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpIsBlocked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp_4 != 0
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpRatingsCount: Int
          _tmpRatingsCount = _stmt.getLong(_columnIndexOfRatingsCount).toInt()
          val _tmpTotalCallsCount: Int
          _tmpTotalCallsCount = _stmt.getLong(_columnIndexOfTotalCallsCount).toInt()
          val _tmpSpamScore: Int
          _tmpSpamScore = _stmt.getLong(_columnIndexOfSpamScore).toInt()
          val _tmpSpamCategoryId: String?
          if (_stmt.isNull(_columnIndexOfSpamCategoryId)) {
            _tmpSpamCategoryId = null
          } else {
            _tmpSpamCategoryId = _stmt.getText(_columnIndexOfSpamCategoryId)
          }
          val _tmpVerdictVersion: String?
          if (_stmt.isNull(_columnIndexOfVerdictVersion)) {
            _tmpVerdictVersion = null
          } else {
            _tmpVerdictVersion = _stmt.getText(_columnIndexOfVerdictVersion)
          }
          val _tmpCacheTtlSeconds: Long?
          if (_stmt.isNull(_columnIndexOfCacheTtlSeconds)) {
            _tmpCacheTtlSeconds = null
          } else {
            _tmpCacheTtlSeconds = _stmt.getLong(_columnIndexOfCacheTtlSeconds)
          }
          _item =
              CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
          _result.add(_item)
        }
        // Emitted as the next value of the spammers Flow.
        _result
      } finally {
        // The statement is released on every run, including runs triggered by later table
        // invalidations, so repeated emissions do not leave statements open.
        _stmt.close()
      }
    }
  }

}
