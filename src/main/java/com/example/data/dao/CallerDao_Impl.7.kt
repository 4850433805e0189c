/*
 * Implements CallerDao as a set of SQLite queries run through a RoomDatabase, mostly against the
 * callers table and once against phone_comments. Each method prepares one statement on a
 * connection handed out by Room, binds its arguments by position, steps through the rows and
 * closes the statement in a finally block, so a statement is never left open when a read or bind
 * throws. Reads run read-only outside a transaction, and updates run inside a write transaction.
 * getAllDistinctTags returns a Flow that runs its query again whenever the callers table changes.
 * The other methods are one-shot suspend calls.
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
 * The class keeps only the database reference; every statement is created and closed within a
 * single call, so no SQLite state is shared between calls.
 */
@Suppress("ArrayInDataClass", "CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "RedundantVisibilityModifier", "REDUNDANT_PROJECTION", "REMOVAL_OF_VOLATILE_MODIFIER", "REPEATED_MODIFIER", "UNUSED_ANONYMOUS_PARAMETER")
public class CallerDao_Impl(
  __db: RoomDatabase,
) : CallerDao {
  /**
   * Every query goes through this database; its connection pool and change tracking serve both
   * performSuspending and createFlow.
   */
  private val __db: RoomDatabase

  init {
    // The constructor parameter has the same name as the field, so the field is assigned
    // explicitly here.
    this.__db = __db
  }

  // Maps every row of the given callers query to a CallerEntity, resolving columns by name.
  private fun getAllCallersWithNotesStatement(sql_: String, connection: SQLiteConnection): List<CallerEntity> {
    // Prepared from the SQL string the caller passes in, so that query must return every column
    // looked up below.
    val _stmt: SQLiteStatement = connection.prepare(sql_)
    try {
      // Columns are found by name rather than position, so the SELECT can list them in any order;
      // a missing column makes getColumnIndexOrThrow throw before any row is read.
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
        // SQLite has no boolean type, so flags are stored as integers and any non-zero value reads
        // as true. For example, 1 or 2 gives true and 0 gives false.
        _tmp = _stmt.getLong(_columnIndexOfIsSpam).toInt()
        _tmpIsSpam = _tmp != 0
        // Only spamCategory, avatarUrl, spamCategoryId, verdictVersion and cacheTtlSeconds are
        // checked with isNull before they are read; the other columns are read directly into
        // non-null types.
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
        // The rating is read as a SQLite REAL (a double) and narrowed to Float, so it may lose
        // precision beyond about seven significant digits.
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
          // A non-null TTL is kept as a Long without narrowing, unlike the count columns, which
          // are converted with toInt.
          _tmpCacheTtlSeconds = _stmt.getLong(_columnIndexOfCacheTtlSeconds)
        }
        // The constructor arguments are positional, so their order must match CallerEntity's
        // parameter list exactly.
        _item =
            CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public override fun getAllDistinctTags(): Flow<List<String>> {
        // Passing "callers" as the watched table makes the Flow run the query again after any
        // write to that table. Null tags, empty tags and the literal 'Unknown' are left out, and
        // DISTINCT gives one entry per tag value.
        return createFlow(__db, false, arrayOf("callers")) { _connection ->
  val _sql: String = "SELECT DISTINCT tag FROM callers WHERE tag IS NOT NULL AND tag != '' AND tag != 'Unknown'"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    val _result: MutableList<String> = mutableListOf()
    while (_stmt.step()) {
      val _item: String
      _item = _stmt.getText(0)
      _result.add(_item)
    }
    _result
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun callerPhonesAfter(afterPhone: String, pageSize: Int): List<String> {
        // The page bound is inclusive (phone >= ?), so the key passed in is itself returned when
        // it exists. With phones A, B, C, D and afterPhone B and pageSize 2, the result is B and
        // C.
        return performSuspending(__db, true, false) { _connection ->
  val _sql: String = "SELECT phone FROM callers WHERE phone >= ? ORDER BY phone ASC LIMIT ?"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, afterPhone)
    _argIndex = 2
    // SQLite binds integers as 64-bit values, so the Int page size is widened to Long before
    // binding.
    _stmt.bindLong(_argIndex, pageSize.toLong())
    val _result: MutableList<String> = mutableListOf()
    while (_stmt.step()) {
      val _item: String
      _item = _stmt.getText(0)
      _result.add(_item)
    }
    _result
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun phoneCommentRowsAfter(afterId: Long, pageSize: Int):
      List<CallerRatingRepair.Row> {
        // Unlike callerPhonesAfter, this bound is exclusive (id > ?), so passing the last id of
        // one page starts the next page just after it. With ids 1 to 5, afterId 2 and pageSize 2,
        // the result is ids 3 and 4.
        return performSuspending(__db, true, false) { _connection ->
  val _sql: String = "SELECT id, phone, rating, authorName, timestamp FROM phone_comments WHERE id > ? ORDER BY id ASC LIMIT ?"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, afterId)
    _argIndex = 2
    _stmt.bindLong(_argIndex, pageSize.toLong())
    val _result: MutableList<CallerRatingRepair.Row> = mutableListOf()
    while (_stmt.step()) {
      val _item: CallerRatingRepair.Row
      val _tmpId: Long
      // The values are read by position and follow the SELECT list: id, phone, rating, authorName,
      // timestamp.
      _tmpId = _stmt.getLong(0)
      val _tmpPhone: String
      _tmpPhone = _stmt.getText(1)
      val _tmpRating: Float
      _tmpRating = _stmt.getDouble(2).toFloat()
      val _tmpAuthorName: String
      _tmpAuthorName = _stmt.getText(3)
      val _tmpTimestamp: Long
      _tmpTimestamp = _stmt.getLong(4)
      _item = CallerRatingRepair.Row(_tmpId,_tmpPhone,_tmpRating,_tmpAuthorName,_tmpTimestamp)
      _result.add(_item)
    }
    _result
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun getBlockedCount(): Int {
        // COUNT(*) always returns exactly one row, even when no caller is blocked, so step()
        // succeeds and the else branch is only a fallback.
        return performSuspending(__db, true, false) { _connection ->
  val _sql: String = "SELECT COUNT(*) FROM callers WHERE isBlocked = 1"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    val _result: Int
    if (_stmt.step()) {
      val _tmp: Int
      _tmp = _stmt.getLong(0).toInt()
      _result = _tmp
    } else {
      _result = 0
    }
    _result
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun getCustomTagsCount(): Int {
        // Applies the same tag filter as getAllDistinctTags but counts rows, not distinct tags.
        // Three callers tagged "Work" give 3 here but only one entry in that list.
        return performSuspending(__db, true, false) { _connection ->
  val _sql: String = "SELECT COUNT(*) FROM callers WHERE tag IS NOT NULL AND tag != '' AND tag != 'Unknown'"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    val _result: Int
    if (_stmt.step()) {
      val _tmp: Int
      _tmp = _stmt.getLong(0).toInt()
      _result = _tmp
    } else {
      _result = 0
    }
    _result
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun clearAllFavorites() {
        // There is no WHERE clause, so every caller row is changed. The favorite order is reset
        // together with the flag, so no cleared row keeps an old position.
        performSuspending(__db, false, true) { _connection ->
  val _sql: String = "UPDATE callers SET isFavorite = 0, favoriteOrder = 0"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    // For an UPDATE, a single step() runs the whole statement; no rows come back to read.
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun clearUserPersonalizations() {
        // Resets favorites, favorite order, notes and blocking for every row. Notes become an
        // empty string rather than NULL, because the mapper above reads notes as a non-null
        // String.
        performSuspending(__db, false, true) { _connection ->
  val _sql: String = "UPDATE callers SET isFavorite = 0, favoriteOrder = 0, notes = '', isBlocked = 0"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun setFavoriteStatusOnCanonicalKey(canonicalKey: String,
      isFavorite: Boolean) {
        // Only the row whose phone equals the key is changed; favoriteOrder is left as it is.
        performSuspending(__db, false, true) { _connection ->
  val _sql: String = "UPDATE callers SET isFavorite = ? WHERE phone = ?"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    // The Boolean is stored as 1 or 0 to match how the mapper reads flags back.
    val _tmp: Int = if (isFavorite) 1 else 0
    _stmt.bindLong(_argIndex, _tmp.toLong())
    _argIndex = 2
    _stmt.bindText(_argIndex, canonicalKey)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun setFavoriteStatusAcrossVariantsOnCanonicalKey(canonicalKey: String,
      isFavorite: Boolean) {
        // The SQL and the bindings are the same as in setFavoriteStatusOnCanonicalKey, so this
        // also changes only the row whose phone equals the key.
        performSuspending(__db, false, true) { _connection ->
  val _sql: String = "UPDATE callers SET isFavorite = ? WHERE phone = ?"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    val _tmp: Int = if (isFavorite) 1 else 0
    _stmt.bindLong(_argIndex, _tmp.toLong())
    _argIndex = 2
    _stmt.bindText(_argIndex, canonicalKey)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun setFavoriteOrderOnCanonicalKey(canonicalKey: String, `order`: Int) {
        // order is in backticks because ORDER is an SQL keyword; only the favorite position
        // changes, and the isFavorite flag is left alone.
        performSuspending(__db, false, true) { _connection ->
  val _sql: String = "UPDATE callers SET favoriteOrder = ? WHERE phone = ?"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, `order`.toLong())
    _argIndex = 2
    _stmt.bindText(_argIndex, canonicalKey)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun sanitizeBlockedNumberNames() {
        // Each row named 'Blocked Number' is renamed to its own phone number. If that phone is the
        // empty string, the row is renamed to 'Caller' instead. For example, phone 555 becomes
        // name 555.
        performSuspending(__db, false, true) { _connection ->
  val _sql: String = "UPDATE callers SET name = CASE WHEN phone != '' THEN phone ELSE 'Caller' END WHERE name = 'Blocked Number'"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun updateCallerDetailsPreservingFlagsOnCanonicalKey(
    canonicalKey: String,
    name: String,
    isContact: Boolean,
    tag: String,
    notes: String,
    isVerified: Boolean,
  ) {
        // The name is always replaced, but the other fields are only ever added to. isContact and
        // isVerified can change from 0 to 1 and never back. An empty tag or notes argument keeps
        // the stored value. For example, tag "" with notes "hi" keeps the old tag and sets notes
        // to hi.
        performSuspending(__db, false, true) { _connection ->
  val _sql: String = "UPDATE callers SET name = ?, isContact = CASE WHEN ? = 1 THEN 1 ELSE isContact END, tag = CASE WHEN ? != '' THEN ? ELSE tag END, notes = CASE WHEN ? != '' THEN ? ELSE notes END, isVerified = CASE WHEN ? = 1 THEN 1 ELSE isVerified END WHERE phone = ?"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, name)
    _argIndex = 2
    val _tmp: Int = if (isContact) 1 else 0
    _stmt.bindLong(_argIndex, _tmp.toLong())
    _argIndex = 3
    // The tag is bound twice because it appears twice in the SQL, once in the test and once as the
    // new value. Placeholders are numbered in the order they appear, so reordering the SQL means
    // renumbering these binds.
    _stmt.bindText(_argIndex, tag)
    _argIndex = 4
    _stmt.bindText(_argIndex, tag)
    _argIndex = 5
    _stmt.bindText(_argIndex, notes)
    _argIndex = 6
    _stmt.bindText(_argIndex, notes)
    _argIndex = 7
    val _tmp_1: Int = if (isVerified) 1 else 0
    _stmt.bindLong(_argIndex, _tmp_1.toLong())
    _argIndex = 8
    _stmt.bindText(_argIndex, canonicalKey)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun markAsContactOnCanonicalKey(canonicalKey: String, name: String) {
        // The name is replaced only when it passes all four checks. An empty string, 'Unknown',
        // 'Unknown Caller' or any value starting with 'Verified User' keeps the stored name. For
        // example, "Verified User 42" is kept out. isContact is set to 1 in every case.
        performSuspending(__db, false, true) { _connection ->
  val _sql: String = "UPDATE callers SET isContact = 1, name = CASE WHEN ? != '' AND ? != 'Unknown' AND ? != 'Unknown Caller' AND ? NOT LIKE 'Verified User%' THEN ? ELSE name END WHERE phone = ?"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    // The same name is bound to the five name placeholders, and the phone key is bound last, as
    // parameter 6.
    _stmt.bindText(_argIndex, name)
    _argIndex = 2
    _stmt.bindText(_argIndex, name)
    _argIndex = 3
    _stmt.bindText(_argIndex, name)
    _argIndex = 4
    _stmt.bindText(_argIndex, name)
    _argIndex = 5
    _stmt.bindText(_argIndex, name)
    _argIndex = 6
    _stmt.bindText(_argIndex, canonicalKey)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun updateCallerNameAcrossVariantsOnCanonicalKey(canonicalKey: String,
      name: String) {
        // The name is overwritten without the checks that markAsContactOnCanonicalKey applies, so
        // an empty string or 'Unknown' is stored as it is.
        performSuspending(__db, false, true) { _connection ->
  val _sql: String = "UPDATE callers SET name = ? WHERE phone = ?"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, name)
    _argIndex = 2
    _stmt.bindText(_argIndex, canonicalKey)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun setBlockedStatusOnCanonicalKey(canonicalKey: String,
      isBlocked: Boolean) {
        // Only isBlocked changes. getBlockedCount counts rows where this column equals exactly 1,
        // which is what true binds to here.
        performSuspending(__db, false, true) { _connection ->
  val _sql: String = "UPDATE callers SET isBlocked = ? WHERE phone = ?"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    val _tmp: Int = if (isBlocked) 1 else 0
    _stmt.bindLong(_argIndex, _tmp.toLong())
    _argIndex = 2
    _stmt.bindText(_argIndex, canonicalKey)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
      }

  public override suspend fun setBlockedStatusAcrossVariantsOnCanonicalKey(canonicalKey: String,
      isBlocked: Boolean) {
        // The SQL and the bindings are the same as in setBlockedStatusOnCanonicalKey, so this also
        // changes only the row whose phone equals the key.
        performSuspending(__db, false, true) { _connection ->
  val _sql: String = "UPDATE callers SET isBlocked = ? WHERE phone = ?"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    val _tmp: Int = if (isBlocked) 1 else 0
    _stmt.bindLong(_argIndex, _tmp.toLong())
    _argIndex = 2
    _stmt.bindText(_argIndex, canonicalKey)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
      }
}
