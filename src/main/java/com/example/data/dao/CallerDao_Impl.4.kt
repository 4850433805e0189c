/*
 * Reads rows of the callers table through four suspend queries and turns each row into a
 * CallerEntity. Every method follows the same path. It builds a fixed SQL string and runs it
 * through performSuspending on the stored RoomDatabase. It then prepares a statement on the given
 * connection and resolves all twenty-two column indexes by name. Next it steps through the rows,
 * copying each column into a local, and builds the entity by position. Finally it closes the
 * statement in a finally block. The only shared state is the database reference, and no method
 * depends on another being called first; the methods differ only in their WHERE, ORDER BY and
 * LIMIT clauses.
 */
package com.example.data.dao

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallerEntity

// Room implementation of CallerDao. The suspend queries here read caller rows for favorites,
// contacts and blocked numbers, and map each database row to a CallerEntity.
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantNullableReturnType")
public class CallerDao_Impl(
  __db: RoomDatabase,
) : CallerDao {
  /**
   * The only state the class holds. Every query borrows a connection from this database, so all
   * four methods read the same tables and see the same data.
   */
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  /**
   * Returns every favorite with no row cap, sorted by favoriteOrder and then by name. A table with
   * no favorites gives an empty list rather than null.
   */
  override suspend fun getAllFavoritesList(): List<CallerEntity> {
    // Plain ORDER BY name uses SQLite's default binary collation, so case matters among rows with
    // equal favoriteOrder. For two rows with order 0, 'Zed' sorts before 'alice' because 'Z' (90)
    // is below 'a' (97). Rows that share both order and name come back in no guaranteed order.
    val _sql: String = "SELECT * FROM callers WHERE isFavorite = 1 ORDER BY favoriteOrder ASC, name ASC"
    // The true and false arguments ask Room for a read-only connection with no wrapping
    // transaction. The lambda runs with that connection and its return value becomes the method's
    // result, while the caller suspends instead of blocking.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try covers both the index lookups and the row loop. The statement is therefore closed
      // even when a lookup throws or an entity constructor fails.
      try {
        // Indexes are resolved by column name once, before stepping, because SELECT * gives no
        // fixed column order. If any of these twenty-two names is missing from the table,
        // getColumnIndexOrThrow throws here and no rows are read.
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
        // Starts empty; if step() never returns true, the caller gets this empty list.
        val _result: MutableList<CallerEntity> = mutableListOf()
        // step() advances one row per call and returns false after the last row, so each pass
        // reads only the current row.
        while (_stmt.step()) {
          val _item: CallerEntity
          val _tmpPhone: String
          // Non-null columns such as phone and name are read directly with getText and no isNull
          // test, because the entity takes non-null Strings for them.
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsSpam: Boolean
          val _tmp: Int
          // Booleans are stored as integers and any non-zero value counts as true: 1 gives true, 0
          // gives false, and a stored 2 would also give true.
          _tmp = _stmt.getLong(_columnIndexOfIsSpam).toInt()
          _tmpIsSpam = _tmp != 0
          // Nullable columns test isNull first, so a SQL NULL becomes a Kotlin null rather than
          // whatever the typed getter returns for NULL.
          val _tmpSpamCategory: String?
          if (_stmt.isNull(_columnIndexOfSpamCategory)) {
            _tmpSpamCategory = null
          } else {
            _tmpSpamCategory = _stmt.getText(_columnIndexOfSpamCategory)
          }
          val _tmpSpamCount: Int
          // toInt() keeps only the low 32 bits of the stored 64-bit value. Counts up to 2147483647
          // pass unchanged, while 4294967297 would come back as 1; the other Int columns below are
          // narrowed the same way.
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
          // favoriteOrder is read here, but the sorting already happened in SQL. The list keeps
          // the query's order and is not re-sorted in Kotlin.
          _tmpFavoriteOrder = _stmt.getLong(_columnIndexOfFavoriteOrder).toInt()
          val _tmpNotes: String
          // notes is read as non-null text, so an empty note arrives as an empty string, not null.
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpIsBlocked: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsBlocked).toInt()
          _tmpIsBlocked = _tmp_4 != 0
          val _tmpRating: Float
          // rating is read as a double and narrowed to Float. A stored 4.35 becomes the nearest
          // float, roughly 4.3499999, when compared or printed.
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
          // The isNull check keeps an absent TTL distinct from zero. NULL yields null and a stored
          // 0 yields 0L, whereas SQLite's integer read of a NULL would give 0.
          val _tmpCacheTtlSeconds: Long?
          if (_stmt.isNull(_columnIndexOfCacheTtlSeconds)) {
            _tmpCacheTtlSeconds = null
          } else {
            _tmpCacheTtlSeconds = _stmt.getLong(_columnIndexOfCacheTtlSeconds)
          }
          // Arguments are positional and must follow CallerEntity's constructor order exactly.
          // Several neighbours share a type: tag, location and carrier are all String, and the
          // spam and count fields are Int. Swapping two of them would still compile but put values
          // into the wrong fields.
          _item = CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
          _result.add(_item)
        }
        // The lambda's last expression is the list, which becomes the return value of
        // performSuspending and so of the method.
        _result
      } finally {
        // Closing in finally releases the prepared statement on every path, whether the loop
        // finished or threw, before the connection goes back to Room.
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to 20000 contact rows for backup, ordered by name with NOCASE, so 'alice' sorts
   * before 'Bob'; NOCASE folds only ASCII letters. A row must be a contact, not spam, and have a
   * name that is not blank after TRIM. Once trimmed and lowercased, the name must also not be one
   * of the listed placeholders, so '  Unknown Caller ' is dropped. The last test strips '+',
   * spaces, '-', '(' and ')' from both name and phone. It drops the row only when both results are
   * at least seven characters long and are equal or share their last ten characters.
   */
  override suspend fun getBackupContactsList(): List<CallerEntity> {
    // Skips spam, placeholder names and names that only repeat the phone number.
    val _sql: String =
        "SELECT * FROM callers WHERE isContact = 1 AND isSpam = 0 AND name IS NOT NULL AND TRIM(name) != '' AND LOWER(TRIM(name)) NOT IN ('unknown', 'unknown caller', 'unknown number', 'private number', 'no name', 'null') AND NOT (" +
        "LENGTH(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')) >= 7 AND " +
        "LENGTH(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')) >= 7 AND " +
        "(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '') = REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '') OR " +
        "SUBSTR(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', ''), -10) = SUBSTR(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', ''), -10))" +
        ") ORDER BY name COLLATE NOCASE ASC LIMIT 20000"
    // Worked case for the query above: name '+1 (555) 123-4567' strips to '15551234567' (11
    // characters) and phone '5551234567' stays at 10. The two differ, but their last ten
    // characters match, so the row is dropped. A name '911' with phone '911' strips to three
    // characters, fails the seven-character test and is kept. Separators other than the five
    // listed, such as dots, are not stripped, so a name '555.123.4567' does not match the phone
    // and is kept.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column lookup and row mapping below repeat the favorites query exactly. A change to the
        // callers columns or to CallerEntity has to be made in all four copies.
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
        // With LIMIT 20000 the loop runs at most 20000 times. Rows past that cap in name order are
        // not returned, and no error is raised.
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
          // The WHERE clause already required isContact = 1 and isSpam = 0, so every entity built
          // here has isContact true and isSpam false.
          _item = CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        // Same close-in-finally rule as the favorites query: the statement is released whether
        // mapping succeeded or threw.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same filter and ordering as getAllFavoritesList but caps the result at 20000 rows.
   * The cap applies after sorting, so the favorites kept are those with the lowest favoriteOrder
   * values.
   */
  override suspend fun getBackupFavoritesList(): List<CallerEntity> {
    val _sql: String = "SELECT * FROM callers WHERE isFavorite = 1 ORDER BY favoriteOrder ASC, name ASC LIMIT 20000"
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
        // Each pass builds one entity. The WHERE clause admits only rows with isFavorite = 1, so
        // isFavorite always reads back as true here.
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
          // Positional arguments follow the same constructor-order rule as in getAllFavoritesList.
          _item = CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to 20000 blocked rows with no ORDER BY. The row order, and which rows survive the
   * cap when more than 20000 are blocked, is left to SQLite and should not be relied on.
   */
  override suspend fun getBackupBlockedList(): List<CallerEntity> {
    val _sql: String = "SELECT * FROM callers WHERE isBlocked = 1 LIMIT 20000"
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
        // Only isBlocked is filtered, so blocked rows may also be favorites, contacts or spam, and
        // every field is mapped as stored.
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
          // Positional arguments follow the same order rule as in the other three queries.
          _item = CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        // Closes the statement on success and on failure alike, before the result leaves
        // performSuspending.
        _stmt.close()
      }
    }
  }

}
