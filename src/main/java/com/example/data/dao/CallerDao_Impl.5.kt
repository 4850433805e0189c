/*
 * Reads caller records from the callers table of a Room database with raw SQL and turns each
 * result row into a CallerEntity. Each suspending query runs through performSuspending, which
 * passes a connection to a block. The block prepares a statement, binds any argument, resolves
 * column indices by name, steps through the rows and closes the statement in a finally block.
 * Every query maps rows the same way: nullable columns are checked with isNull first, integer
 * flags become Booleans, and 22 values go to CallerEntity by position. searchCallers instead
 * returns a Flow that reruns its query whenever the callers table changes.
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
 * The database handle __db is the only state this class keeps; every query and every change
 * subscription runs against it.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST")
class CallerDao_Impl(
  private val __db: RoomDatabase,
) : CallerDao {
  /**
   * Runs whatever SQL text it is given on the supplied connection and maps every row into a
   * CallerEntity. The caller must pass a query whose result includes all 22 column names looked up
   * below, or getColumnIndexOrThrow throws before any row is read.
   */
  private fun getBackupBlockedListLambda0(sql: String, _connection: SQLiteConnection): List<CallerEntity> {
    // The statement is prepared outside the try block, so the finally block only ever closes a
    // statement that was actually prepared.
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
      // Column positions are resolved once by name before the loop, so the mapping does not depend
      // on column order in the table. For SELECT *, the positions follow the table definition, and
      // a missing column throws here rather than mid-iteration.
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
      // If no rows match, the list stays empty and is returned as is, never null.
      val _result: MutableList<CallerEntity> = mutableListOf()
      // step() moves to the next row and returns false once the rows run out, so the loop body
      // runs exactly once per matching row.
      while (_stmt.step()) {
        val _item: CallerEntity
        val _tmpPhone: String
        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpIsSpam: Boolean
        // Booleans are stored as integers, and any non-zero value counts as true. For example, 1
        // and 2 both give true, and 0 gives false.
        _tmpIsSpam = _stmt.getLong(_columnIndexOfIsSpam).toInt() != 0
        // Nullable columns are tested with isNull before reading, because getText or getLong on a
        // SQL NULL would not yield a Kotlin null.
        val _tmpSpamCategory: String?
        if (_stmt.isNull(_columnIndexOfSpamCategory)) {
          _tmpSpamCategory = null
        } else {
          _tmpSpamCategory = _stmt.getText(_columnIndexOfSpamCategory)
        }
        val _tmpSpamCount: Int
        // getLong followed by toInt keeps only the low 32 bits. A stored 4294967297 (2^32 + 1)
        // becomes 1, so counts above Int.MAX_VALUE wrap around.
        _tmpSpamCount = _stmt.getLong(_columnIndexOfSpamCount).toInt()
        val _tmpIsVerified: Boolean
        _tmpIsVerified = _stmt.getLong(_columnIndexOfIsVerified).toInt() != 0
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
        _tmpIsContact = _stmt.getLong(_columnIndexOfIsContact).toInt() != 0
        val _tmpIsFavorite: Boolean
        _tmpIsFavorite = _stmt.getLong(_columnIndexOfIsFavorite).toInt() != 0
        val _tmpFavoriteOrder: Int
        _tmpFavoriteOrder = _stmt.getLong(_columnIndexOfFavoriteOrder).toInt()
        val _tmpNotes: String
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
        val _tmpIsBlocked: Boolean
        _tmpIsBlocked = _stmt.getLong(_columnIndexOfIsBlocked).toInt() != 0
        val _tmpRating: Float
        // The rating is read as a double and narrowed to Float, so digits beyond Float precision
        // are lost. For example, 3.14159265358979 becomes about 3.1415927.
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
        // This is the one nullable numeric column. It stays a Long with no toInt, so its full
        // 64-bit range is kept.
        val _tmpCacheTtlSeconds: Long?
        if (_stmt.isNull(_columnIndexOfCacheTtlSeconds)) {
          _tmpCacheTtlSeconds = null
        } else {
          _tmpCacheTtlSeconds = _stmt.getLong(_columnIndexOfCacheTtlSeconds)
        }
        // The arguments are positional and must follow CallerEntity's constructor parameter order
        // exactly. Several neighbouring parameters share a type (String, Boolean, Int), so
        // swapping two of them would still compile but would put values in the wrong fields.
        _item =
            CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
        _result.add(_item)
      }
      return _result
    } finally {
      // Closing in finally releases the statement even when a column lookup or a read throws
      // partway through the rows.
      _stmt.close()
    }
  }

  /**
   * performSuspending runs the block as a read-only operation outside a transaction and returns
   * the block's last expression as the result.
   */
  override suspend fun getBackupTaggedList(): List<CallerEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM callers WHERE (tag IS NOT NULL AND tag != '') OR (notes IS NOT NULL AND notes != '') OR rating > 0 LIMIT 20000"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The column lookups and row mapping below follow the same steps and types as
      // getBackupBlockedListLambda0, so any change to the CallerEntity columns must be made in
      // every copy.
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
      // Each step() call produces one CallerEntity. The LIMIT in the SQL caps the loop at 20000
      // iterations.
      while (_stmt.step()) {
        val _item: CallerEntity
        val _tmpPhone: String
        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpIsSpam: Boolean
        _tmpIsSpam = _stmt.getLong(_columnIndexOfIsSpam).toInt() != 0
        val _tmpSpamCategory: String?
        if (_stmt.isNull(_columnIndexOfSpamCategory)) {
          _tmpSpamCategory = null
        } else {
          _tmpSpamCategory = _stmt.getText(_columnIndexOfSpamCategory)
        }
        val _tmpSpamCount: Int
        _tmpSpamCount = _stmt.getLong(_columnIndexOfSpamCount).toInt()
        val _tmpIsVerified: Boolean
        _tmpIsVerified = _stmt.getLong(_columnIndexOfIsVerified).toInt() != 0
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
        _tmpIsContact = _stmt.getLong(_columnIndexOfIsContact).toInt() != 0
        val _tmpIsFavorite: Boolean
        _tmpIsFavorite = _stmt.getLong(_columnIndexOfIsFavorite).toInt() != 0
        val _tmpFavoriteOrder: Int
        _tmpFavoriteOrder = _stmt.getLong(_columnIndexOfFavoriteOrder).toInt()
        val _tmpNotes: String
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
        val _tmpIsBlocked: Boolean
        _tmpIsBlocked = _stmt.getLong(_columnIndexOfIsBlocked).toInt() != 0
        val _tmpRating: Float
        // Same narrowing as elsewhere: the stored double loses precision when converted to Float.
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
        // Keep the positional order in step with the CallerEntity constructor, as in the other
        // mapping blocks.
        _item =
            CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
        _result.add(_item)
      }
      // The list is the lambda's last expression, so it becomes the suspend function's return
      // value. It is empty when no row qualifies.
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up a single row by exact equality between phone and canonicalKey. The result is null
   * when nothing matches, and LIMIT 1 makes sure at most one row is mapped.
   */
  override suspend fun findCallerByCanonicalKey(canonicalKey: String): CallerEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM callers WHERE phone = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // SQLite parameter indices start at 1, so the single placeholder in the SQL is bound at
      // index 1.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, canonicalKey)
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
      // The result is declared without a value and assigned on both branches below, so it is
      // either a fully mapped entity or null.
      val _result: CallerEntity?
      if (_stmt.step()) {
        val _tmpPhone: String
        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpIsSpam: Boolean
        _tmpIsSpam = _stmt.getLong(_columnIndexOfIsSpam).toInt() != 0
        val _tmpSpamCategory: String?
        if (_stmt.isNull(_columnIndexOfSpamCategory)) {
          _tmpSpamCategory = null
        } else {
          _tmpSpamCategory = _stmt.getText(_columnIndexOfSpamCategory)
        }
        val _tmpSpamCount: Int
        _tmpSpamCount = _stmt.getLong(_columnIndexOfSpamCount).toInt()
        val _tmpIsVerified: Boolean
        _tmpIsVerified = _stmt.getLong(_columnIndexOfIsVerified).toInt() != 0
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
        _tmpIsContact = _stmt.getLong(_columnIndexOfIsContact).toInt() != 0
        val _tmpIsFavorite: Boolean
        _tmpIsFavorite = _stmt.getLong(_columnIndexOfIsFavorite).toInt() != 0
        val _tmpFavoriteOrder: Int
        _tmpFavoriteOrder = _stmt.getLong(_columnIndexOfFavoriteOrder).toInt()
        val _tmpNotes: String
        _tmpNotes = _stmt.getText(_columnIndexOfNotes)
        val _tmpIsBlocked: Boolean
        _tmpIsBlocked = _stmt.getLong(_columnIndexOfIsBlocked).toInt() != 0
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
        _result =
            CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
      } else {
        // This branch runs when step() finds no row, meaning no caller has exactly this key.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns true only when a row has this exact phone and isBlocked equal to 1. A row with
   * isBlocked equal to 2 does not count here, even though the entity mapping would read it as
   * blocked.
   */
  override suspend fun isCallerBlockedOnCanonicalKey(canonicalKey: String): Boolean = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM callers WHERE isBlocked = 1 AND phone = ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, canonicalKey)
      val _result: Boolean
      // The value sits in column 0 because the SELECT returns only the EXISTS expression.
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp != 0
      } else {
        // Defensive default in case step() returns no row. The EXISTS query itself always produces
        // one row.
        _result = false
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unlike the suspend reads, this returns a Flow and does not query until it is collected. It
   * then emits a fresh list each time the callers table changes.
   */
  override fun searchCallers(query: String): Flow<List<CallerEntity>> {
    // The SQL holds seven placeholders. || binds tighter than LIKE, so "phone LIKE ? || '%'" is a
    // prefix match. The substring matches apply only when length(?) is at least 3, so a
    // 2-character input matches by prefix only, while "555" also matches anywhere in phone or
    // name. Phone-prefix hits sort first, then name-prefix hits, then the rest, with ties broken
    // by name, up to 5000 rows. A % or _ inside the input acts as a LIKE wildcard.
    val _sql: String = "SELECT * FROM callers WHERE (phone LIKE ? || '%' OR name LIKE ? || '%' OR (length(?) >= 3 AND (phone LIKE '%' || ? || '%' OR name LIKE '%' || ? || '%'))) ORDER BY CASE WHEN phone LIKE ? || '%' THEN 1 WHEN name LIKE ? || '%' THEN 2 ELSE 3 END, name ASC LIMIT 5000"
    // The second argument, false, runs the query outside a transaction. The table list ["callers"]
    // is what triggers re-querying, so a query that read another table would not refresh when that
    // table changed.
    return createFlow(__db, false, arrayOf("callers")) { _connection ->
      searchCallersLambda0(_sql, query, _connection)
    }
  }
}
