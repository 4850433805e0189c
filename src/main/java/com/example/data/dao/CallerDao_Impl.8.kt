/*
 * Maps CallerEntity objects and phone keys onto rows of the `callers` table, and runs the batch
 * clean-ups that rewrite tags, notes, ratings and spam flags. Every public method hands its work
 * to performSuspending with the same flags, so each one runs as a write inside its own transaction
 * on a connection that RoomDatabase lends out. Upserts go through one adapter, built once in the
 * constructor, that pairs an INSERT with an UPDATE on `id`. All other methods prepare their own
 * SQL on the lent connection, bind their arguments in placeholder order, step it once and close it
 * in a finally block.
 */
package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "UNCHECKED_CAST",
  "DEPRECATION",
  "ARGUMENT_TYPE_MISMATCH",
)
/**
 * Implements CallerDao against the given RoomDatabase. Apart from the upsert adapter built at
 * construction, it keeps no state between calls, so each method stands alone and callers pick the
 * order themselves.
 */
public class CallerDao_Impl(
  __db: RoomDatabase,
) : CallerDao {
  /**
   * Every method passes this database to performSuspending, which supplies the connection that
   * statements are prepared on.
   */
  private val db: RoomDatabase

  /**
   * Holds one insert adapter and one update adapter for CallerEntity. If the INSERT hits a
   * unique-constraint conflict, the upsert falls back to the UPDATE keyed on `id`.
   */
  private val __upsertionAdapterOfCallerEntity: EntityUpsertAdapter<CallerEntity>

  init {
    this.db = __db
    this.__upsertionAdapterOfCallerEntity = EntityUpsertAdapter<CallerEntity>(object :
        EntityInsertAdapter<CallerEntity>() {
      // `nullif(?, 0)` turns an id of 0 into NULL, so an entity that has not been saved yet lets
      // the database assign its key instead of writing a literal 0.
      protected override fun createQuery(): String =
          """
          |INSERT INTO `callers` (`id`,`phone`,`name`,`tag`,`isVerified`,`rating`,`totalCallsCount`,`ratingsCount`,`location`,`comments`,`notes`,`spamCategory`,`spamCount`,`postalCode`,`isSpam`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)
          """.trimMargin()

      protected override fun bind(statement: SQLiteStatement, entity: CallerEntity) {
        // The fifteen bind indexes must follow the column order of the INSERT text above. Adding
        // or reordering a column means changing both places together.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.phone)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.tag)
        // Booleans are stored as integers 1 or 0, and the class reports no type converters, so
        // this mapping lives here.
        val _tmp: Int = if (entity.isVerified) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        // The Float rating is widened to a Double because the statement only binds doubles.
        statement.bindDouble(6, entity.rating.toDouble())
        statement.bindLong(7, entity.totalCallsCount.toLong())
        statement.bindLong(8, entity.ratingsCount.toLong())
        val _tmpLocation: String? = entity.location
        // Nullable text columns get an explicit bindNull, so a null field is stored as SQL NULL
        // and never as the text "null".
        if (_tmpLocation == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLocation)
        }
        val _tmpComments: String? = entity.comments
        if (_tmpComments == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpComments)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpNotes)
        }
        val _tmpSpamCategory: String? = entity.spamCategory
        if (_tmpSpamCategory == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSpamCategory)
        }
        statement.bindLong(13, entity.spamCount.toLong())
        val _tmpPostalCode: String? = entity.postalCode
        if (_tmpPostalCode == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPostalCode)
        }
        val _tmp_1: Int = if (entity.isSpam) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<CallerEntity>() {
      // Writes every column, including `id`. Because the WHERE clause matches on that same id, an
      // existing row keeps its key.
      protected override fun createQuery(): String =
          "UPDATE `callers` SET `id` = ?,`phone` = ?,`name` = ?,`tag` = ?,`isVerified` = ?,`rating` = ?,`totalCallsCount` = ?,`ratingsCount` = ?,`location` = ?,`comments` = ?,`notes` = ?,`spamCategory` = ?,`spamCount` = ?,`postalCode` = ?,`isSpam` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CallerEntity) {
        // The fields bind in the same order and with the same conversions as the insert adapter,
        // so both paths store identical values for one entity.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.phone)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.tag)
        val _tmp: Int = if (entity.isVerified) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindDouble(6, entity.rating.toDouble())
        statement.bindLong(7, entity.totalCallsCount.toLong())
        statement.bindLong(8, entity.ratingsCount.toLong())
        val _tmpLocation: String? = entity.location
        if (_tmpLocation == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLocation)
        }
        val _tmpComments: String? = entity.comments
        if (_tmpComments == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpComments)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpNotes)
        }
        val _tmpSpamCategory: String? = entity.spamCategory
        if (_tmpSpamCategory == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSpamCategory)
        }
        statement.bindLong(13, entity.spamCount.toLong())
        val _tmpPostalCode: String? = entity.postalCode
        if (_tmpPostalCode == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPostalCode)
        }
        val _tmp_1: Int = if (entity.isSpam) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        // The sixteenth placeholder is the WHERE `id` = ?, which is why `id` is bound a second
        // time here.
        statement.bindLong(16, entity.id.toLong())
      }
    })
  }

  /**
   * Returns the Long that the upsert adapter reports for this entity. Insert and update both run
   * in the one transaction that performSuspending opens.
   */
  public override suspend fun upsertCaller(caller: CallerEntity): Long = performSuspending(db,
      false, true) { _connection ->
    val _result: Long = __upsertionAdapterOfCallerEntity.upsertAndReturnId(_connection, caller)
    _result
  }

  /**
   * Only updates existing rows whose phone equals the key, and never inserts one. Each call adds 1
   * to spamCount, so three reports give spamCount 3, while spamCategory keeps only the latest
   * category.
   */
  public override suspend fun reportSpamOnCanonicalKey(canonicalKey: String, category: String): Unit
      = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE callers SET isSpam = 1, spamCount = spamCount + 1, spamCategory = ? WHERE phone = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // The finally block closes the prepared statement even when step throws. Every method below
    // repeats this pattern.
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, category)
      _argIndex = 2
      _stmt.bindText(_argIndex, canonicalKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Resets all three spam fields together, so a later report starts counting again from 1.
   */
  public override suspend fun unmarkSpamOnCanonicalKey(canonicalKey: String): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String = "UPDATE callers SET isSpam = 0, spamCategory = NULL, spamCount = 0 WHERE phone = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, canonicalKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * LOWER makes the match case-insensitive, so a tag of 'SPAM' or 'Scam' is also cleared. Other
   * tags on the same phone stay as they are.
   */
  public override suspend fun clearSpamTagOnCanonicalKey(canonicalKey: String): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String = "UPDATE callers SET tag = '' WHERE LOWER(tag) IN ('spam', 'scam', 'community spam', 'community report', 'blocked') AND phone = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, canonicalKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * If no row has this phone, nothing changes and no row is created, so the count only grows for
   * callers that were already upserted.
   */
  public override suspend fun incrementCallCountOnCanonicalKey(canonicalKey: String): Unit =
      performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE callers SET totalCallsCount = totalCallsCount + 1 WHERE phone = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, canonicalKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the tag on every row whose phone equals the key exactly, with no normalisation of the
   * key.
   */
  public override suspend fun updateCallerTagOnCanonicalKey(canonicalKey: String, tag: String): Unit
      = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE callers SET tag = ? WHERE phone = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, tag)
      _argIndex = 2
      _stmt.bindText(_argIndex, canonicalKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Matches the old tag exactly and case-sensitively across all phones, so renaming 'Work' leaves
   * rows tagged 'work' unchanged.
   */
  public override suspend fun renameCallerTag(oldTag: String, newTag: String): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String = "UPDATE callers SET tag = ? WHERE tag = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, newTag)
      _argIndex = 2
      _stmt.bindText(_argIndex, oldTag)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears the tag to an empty string, not NULL. Later blank checks such as the tag propagation
   * treat both the same.
   */
  public override suspend fun clearCallerTag(tag: String): Unit = performSuspending(db, false, true)
      { _connection ->
    val _sql: String = "UPDATE callers SET tag = '' WHERE tag = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, tag)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Replaces the notes on every row with this phone. Passing an empty string clears them.
   */
  public override suspend fun updateCallerNotesOnCanonicalKey(canonicalKey: String, notes: String):
      Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE callers SET notes = ? WHERE phone = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, notes)
      _argIndex = 2
      _stmt.bindText(_argIndex, canonicalKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores the given average and count as they are. Unlike writeRatingFromReviews, it does not
   * round or clamp them.
   */
  public override suspend fun updateRatingForPhoneOnCanonicalKey(
    canonicalKey: String,
    rating: Float,
    ratingsCount: Int,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE callers SET rating = ?, ratingsCount = ? WHERE phone = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindDouble(_argIndex, rating.toDouble())
      _argIndex = 2
      _stmt.bindLong(_argIndex, ratingsCount.toLong())
      _argIndex = 3
      _stmt.bindText(_argIndex, canonicalKey)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Has no WHERE clause, so it blanks the tag on every row in the table.
   */
  public override suspend fun clearAllCallerTags(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "UPDATE callers SET tag = ''"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears only these exact, case-sensitive tag names. A lowercase 'spam' is left for
   * clearSpamTagOnCanonicalKey to handle.
   */
  public override suspend fun resetLegacyTags(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "UPDATE callers SET tag = '' WHERE tag IN ('Personal', 'Work', 'Family', 'VIP', 'Business', 'Doctor', 'Delivery', 'Finance', 'Spam')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Works out the rating and the rating count from the phone_comments rows whose ids are listed,
   * counting only rows with a rating above zero. It then writes both values to the callers rows
   * with this phone.
   */
  public override suspend fun writeRatingFromReviews(phone: String, reviewIds: List<Long>): Unit =
      performSuspending(db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("            UPDATE callers SET\n")
    _stringBuilder.append("                rating = COALESCE((\n")
    // Rounds the average to one decimal and clamps it to the range 1 to 5. For example, ratings 4,
    // 5 and 4 average 4.333; times 10 plus 0.5 gives 43.83, the integer cast gives 43, and
    // dividing by 10.0 gives 4.3.
    _stringBuilder.append("                    SELECT MIN(5.0, MAX(1.0, CAST(AVG(pc.rating) * 10.0 + 0.5 AS INTEGER) / 10.0))\n")
    _stringBuilder.append("                    FROM phone_comments pc\n")
    _stringBuilder.append("                    WHERE pc.id IN (")
    // The list size is read once, because the placeholder count and the bind offsets below must
    // agree for both IN lists.
    val _inputSize: Int = reviewIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // Reviews with a rating of 0 or less are left out of both the average and the count, so they
    // never pull the average toward zero.
    _stringBuilder.append(") AND pc.rating > 0")
    _stringBuilder.append("\n")
    // When no listed review has a positive rating, AVG is NULL and the clamp stays NULL, so
    // COALESCE stores 0.0. An empty id list gives an empty IN set, so it also leads to 0.0 and a
    // count of 0.
    _stringBuilder.append("                ), 0.0),")
    _stringBuilder.append("\n")
    _stringBuilder.append("                ratingsCount = (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    SELECT COUNT(*)")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    FROM phone_comments pc")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    WHERE pc.id IN (")
    appendPlaceholders(_stringBuilder, reviewIds.size)
    _stringBuilder.append(") AND pc.rating > 0")
    _stringBuilder.append("\n")
    _stringBuilder.append("                )")
    _stringBuilder.append("\n")
    _stringBuilder.append("            WHERE phone = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: Long in reviewIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // The ids are bound twice, once for each subquery. With 3 ids, placeholders 1 to 3 feed the
      // rating subquery and 4 to 6 feed the count subquery.
      _argIndex = 1 + _inputSize
      for (_item_1: Long in reviewIds) {
        _stmt.bindLong(_argIndex, _item_1)
        _argIndex++
      }
      // The phone takes the last placeholder, index 2n+1, which is 7 when there are 3 ids.
      _argIndex = 1 + _inputSize + _inputSize
      _stmt.bindText(_argIndex, phone)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Resets one phone's rating and count to the same zero state that writeRatingFromReviews writes
   * when no review qualifies.
   */
  public override suspend fun clearRatingForCaller(phone: String): Unit = performSuspending(db,
      false, true) { _connection ->
    val _sql: String = "UPDATE callers SET rating = 0.0, ratingsCount = 0 WHERE phone = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, phone)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Has no WHERE clause, so every caller's rating and count go back to zero.
   */
  public override suspend fun resetAllRatings(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "UPDATE callers SET rating = 0.0, ratingsCount = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * LIKE matches any name that starts with 'Verified User', and SQLite's LIKE ignores ASCII case
   * by default. The other two names must match exactly.
   */
  public override suspend fun purgeVerifiedCallers(): Unit = performSuspending(db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM callers WHERE name LIKE 'Verified User%' OR name = 'Verified Caller' OR name = 'Verified Contact'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fills in a blank, NULL or 'Unknown' tag with a real tag from another row that has the same
   * phone. The EXISTS guard leaves rows with no such donor unchanged; without it, the subquery
   * would return NULL and overwrite them. If several donors differ, LIMIT 1 takes whichever one
   * SQLite returns first.
   */
  public override suspend fun restoreAndPropagateTagsAcrossNormalizedMappings(): Unit =
      performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE callers SET
        |            tag = (
        |                SELECT c2.tag FROM callers c2
        |                WHERE c2.tag IS NOT NULL AND c2.tag != '' AND c2.tag != 'Unknown'
        |                AND c2.phone = callers.phone
        |                LIMIT 1
        |            )
        |        WHERE (tag IS NULL OR tag = '' OR tag = 'Unknown')
        |        AND EXISTS (
        |            SELECT 1 FROM callers c2
        |            WHERE c2.tag IS NOT NULL AND c2.tag != '' AND c2.tag != 'Unknown'
        |            AND c2.phone = callers.phone
        |        )
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Follows the same steps as the tag propagation, but for notes. Only NULL or empty notes are
   * filled, and the EXISTS guard keeps rows with no donor from being set to NULL.
   */
  public override suspend fun restoreAndPropagateNotesAcrossNormalizedMappings(): Unit =
      performSuspending(db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE callers SET
        |            notes = (
        |                SELECT c2.notes FROM callers c2
        |                WHERE c2.notes IS NOT NULL AND c2.notes != ''
        |                AND c2.phone = callers.phone
        |                LIMIT 1
        |            )
        |        WHERE (notes IS NULL OR notes = '')
        |        AND EXISTS (
        |            SELECT 1 FROM callers c2
        |            WHERE c2.notes IS NOT NULL AND c2.notes != ''
        |            AND c2.phone = callers.phone
        |        )
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the number of rows the DELETE removed, read from the connection right after step and
   * before the statement closes. The result is 0 when no row has the phone.
   */
  public override suspend fun deleteCallerByPhoneOnCanonicalKey(canonicalKey: String): Int =
      performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM callers WHERE phone = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, canonicalKey)
      _stmt.step()
      // This count must be read before any other statement runs on the connection, because it
      // reports only the most recent change.
      val _result: Int = getTotalChangedRows(_connection)
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs exactly the same DELETE and row count as deleteCallerByPhoneOnCanonicalKey. Only the
   * parameter name differs.
   */
  public override suspend fun deleteCallerRowByExactPhone(phone: String): Int = performSuspending(db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM callers WHERE phone = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, phone)
      _stmt.step()
      val _result: Int = getTotalChangedRows(_connection)
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Reports no type converters, because every field is bound and stored with the built-in text,
     * integer and real types.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
