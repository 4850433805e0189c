/*
 * Reads rows of the callers table into CallerEntity objects for the CallerDao interface, either
 * once through a suspending call or as Flows that emit again whenever the table changes. Each
 * query method prepares a statement on a connection Room supplies, binds its text arguments by
 * 1-based position, and looks up each column's index by name once. It then steps through the rows,
 * turning SQLite integers into Booleans and Ints and REAL values into Float, and checks for NULL
 * only on the nullable fields. The RoomDatabase handle is the only shared state; statements are
 * closed in finally blocks and never kept between calls, and every query caps its result at 5000
 * rows.
 */
package com.example.data.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallerEntity
import kotlinx.coroutines.flow.Flow

/**
 * Holds only the database handle, so instances keep no per-query state and separate calls do not
 * interfere through this class.
 */
public class CallerDao_Impl(
  private val __db: RoomDatabase,
) : CallerDao {
  // Runs the caller search, binding the same search term to all seven placeholders.
  private fun searchCallersQuery(_sql: String, query: String, _connection: SQLiteConnection): List<CallerEntity> {
    // A new statement is prepared on every call and released in the finally block below, including
    // when binding or reading a row throws.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // SQLite placeholders are numbered from 1. Positions 1 through 7 all receive the same text,
      // so the SQL passed in must have at least seven ? markers, or binding a higher index fails;
      // any marker after the seventh stays unbound and reads as NULL.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, query)
      _argIndex = 2
      _stmt.bindText(_argIndex, query)
      _argIndex = 3
      _stmt.bindText(_argIndex, query)
      _argIndex = 4
      _stmt.bindText(_argIndex, query)
      _argIndex = 5
      _stmt.bindText(_argIndex, query)
      _argIndex = 6
      _stmt.bindText(_argIndex, query)
      _argIndex = 7
      _stmt.bindText(_argIndex, query)
      // Column positions are found by name once, before stepping, so each row is then read by
      // index. If a column name is absent from the result set, this throws before any row is read,
      // which is why the SQL has to return every CallerEntity column.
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
      val _result: MutableList<CallerEntity> = mutableListOf<CallerEntity>()
      // step() moves to the next row and returns false after the last one, so an empty result
      // gives an empty list, never null.
      while (_stmt.step()) {
        val _item: CallerEntity
        val _tmpPhone: String
        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpIsSpam: Boolean
        val _tmp: Int
        // Booleans are stored as integers. Any nonzero value, such as 2 or -1, becomes true, and
        // only 0 becomes false.
        _tmp = _stmt.getLong(_columnIndexOfIsSpam).toInt()
        _tmpIsSpam = _tmp != 0
        // Only the five nullable fields (this one, avatarUrl, spamCategoryId, verdictVersion and
        // cacheTtlSeconds) check isNull before reading; the non-null text fields such as phone,
        // name, tag and notes are read with no such check.
        val _tmpSpamCategory: String?
        if (_stmt.isNull(_columnIndexOfSpamCategory)) {
          _tmpSpamCategory = null
        } else {
          _tmpSpamCategory = _stmt.getText(_columnIndexOfSpamCategory)
        }
        val _tmpSpamCount: Int
        // Counts come back as Long and are narrowed with toInt(). A stored value beyond the Int
        // range wraps; for example, 3,000,000,000 becomes -1,294,967,296.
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
        // The REAL column is read as Double and narrowed to Float, so a value such as 4.123456789
        // keeps only about seven significant digits.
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
          // The TTL stays a Long, unlike the count columns, so it is not narrowed.
          _tmpCacheTtlSeconds = _stmt.getLong(_columnIndexOfCacheTtlSeconds)
        }
        // Arguments are positional and must follow CallerEntity's constructor order. Swapping two
        // values of the same type, such as tag and location, would still compile but put each
        // value in the wrong field.
        _item =
            CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
        _result.add(_item)
      }
      // The list is returned from inside try, and close() in finally still runs afterwards.
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns, as a one-shot read, callers whose tag contains target anywhere, up to 5000 rows.
   * SQLite's LIKE ignores ASCII case, so 'work' matches 'Work'. A '%' or '_' inside target acts as
   * a wildcard, and an empty target gives the pattern '%%', which matches every non-NULL tag.
   */
  public override suspend fun getCallersWithTagMatching(target: String): List<CallerEntity> {
    val _sql: String = "SELECT * FROM callers WHERE tag LIKE '%' || ? || '%' LIMIT 5000"
    // performSuspending suspends the caller while the block runs on a connection Room supplies.
    // The second argument (true) marks the work read-only, and the third (false) runs it without a
    // transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The search text is joined to the % signs inside SQL with ||, so target stays a bound
        // parameter and is never spliced into the query text.
        _stmt.bindText(_argIndex, target)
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
        val _result: MutableList<CallerEntity> = mutableListOf<CallerEntity>()
        // Rows are decoded field by field exactly as in the other queries, so any change to
        // CallerEntity's columns has to be made in every such loop.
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
        // The lambda's last expression is the value performSuspending returns to the caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Named, non-spam contacts whose name is neither a placeholder nor just their own number,
  // filtered by tag ('ALL' matches every tag).
  public override fun getContactsByTag(tag: String): Flow<List<CallerEntity>> {
    // The NOT (...) clause strips '+', spaces, '-', '(' and ')' from both name and phone, then
    // hides the row when both stripped strings have at least 7 characters and match either in full
    // or in their last 10 characters. For example, name '+1 (555) 123-4567' becomes '15551234567'
    // and phone '555-123-4567' becomes '5551234567'; their last 10 characters are equal, so the
    // contact is left out.
    val _sql: String =
        "SELECT * FROM callers WHERE isContact = 1 AND isSpam = 0 AND name IS NOT NULL AND TRIM(name) != '' AND LOWER(TRIM(name)) NOT IN ('unknown', 'unknown caller', 'unknown number', 'private number', 'no name', 'null') AND NOT (LENGTH(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')) >= 7 AND LENGTH(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')) >= 7 AND (REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '') = REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', '') OR SUBSTR(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(name), '+', ''), ' ', ''), '-', ''), '(', ''), ')', ''), -10) = SUBSTR(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(TRIM(phone), '+', ''), ' ', ''), '-', ''), '(', ''), ')', ''), -10))) AND (? = 'ALL' OR tag = ? OR tag = '#' || ? OR tag LIKE '%' || ? || '%') ORDER BY name COLLATE NOCASE ASC LIMIT 5000"
    // createFlow runs the whole query again whenever a write invalidates the callers table and
    // emits a fresh list each time; false means the read is not wrapped in a transaction. The
    // placeholder names are compared after LOWER(TRIM()), so ' Unknown Caller ' is also excluded,
    // and the results are sorted by name ignoring case, putting 'adam' before 'Bob'.
    return createFlow(__db, false, arrayOf("callers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same tag fills all four markers. 'ALL' (exact and case-sensitive) matches every
        // remaining contact. Any other value matches a row whose tag equals it, equals '#'
        // followed by it (so 'work' also finds '#work'), or contains it as a case-insensitive LIKE
        // substring.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tag)
        _argIndex = 2
        _stmt.bindText(_argIndex, tag)
        _argIndex = 3
        _stmt.bindText(_argIndex, tag)
        _argIndex = 4
        _stmt.bindText(_argIndex, tag)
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
        val _result: MutableList<CallerEntity> = mutableListOf<CallerEntity>()
        // Each emission builds a new list, so consumers never see an earlier list change in place.
        while (_stmt.step()) {
          val _item: CallerEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          // The WHERE clause guarantees that name is not NULL and not blank after TRIM, so this
          // read always finds text.
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsSpam: Boolean
          val _tmp: Int
          // The WHERE clause keeps only rows with isSpam = 0 and isContact = 1, so for this query
          // the two flags always decode to false and true.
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
        // This list is what the Flow emits for one run of the query.
        _result
      } finally {
        // Closing matters on every run here, because the block executes again after each
        // invalidation and each run prepares its own statement.
        _stmt.close()
      }
    }
  }

  /**
   * Watches callers that have a non-NULL, non-empty note. A note made only of spaces still counts,
   * because no TRIM is applied. Unlike getContactsByTag, ORDER BY name uses SQLite's default
   * binary collation, so uppercase names sort before lowercase ones; for example, 'Zoe' comes
   * before 'adam'.
   */
  public override fun getAllCallersWithNotes(): Flow<List<CallerEntity>> {
    val _sql: String =
        "SELECT * FROM callers WHERE notes IS NOT NULL AND notes != '' ORDER BY name ASC LIMIT 5000"
    // The query has no placeholders, so nothing is bound before the column lookups; the flow still
    // watches the callers table and queries again after each change.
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
        // Because of the 5000-row LIMIT, callers past that point in name order are missing from
        // every emission.
        val _result: MutableList<CallerEntity> = mutableListOf<CallerEntity>()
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
          // The WHERE clause already excludes NULL and empty notes, so every entity in this list
          // carries some note text.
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
        _result
      } finally {
        // Runs even when a row fails to decode, so an exception leaves no statement open on the
        // connection.
        _stmt.close()
      }
    }
  }
}
