/*
 * Stores and reads phone comments in the phone_comments table through Room, turning each row into
 * a PhoneCommentEntity and back. Inserts go through one shared adapter built in the constructor.
 * Each read prepares a statement, binds its arguments in order, resolves column indexes by name,
 * walks the rows and always closes the statement in a finally block. Most lookups rewrite the
 * stored phone with one SQL normalization expression, repeated verbatim in each query, and compare
 * the result with a caller-supplied key. The average and count queries also collapse each reviewer
 * to a single newest comment before aggregating.
 */
package com.example.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.PhoneCommentEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Both fields are assigned once in init and never change afterwards. Every method works only
 * through the connection and prepared statement it obtains inside performSuspending or createFlow.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class PhoneCommentDao_Impl(
  __db: RoomDatabase,
) : PhoneCommentDao {
  /**
   * Database handle passed to every performSuspending and createFlow call. It supplies the
   * connections and the table change tracking that makes the Flow methods re-run.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by both insert methods, so the insert SQL and the column binding
   * order live in one place.
   */
  private val __insertAdapterOfPhoneCommentEntity: EntityInsertAdapter<PhoneCommentEntity>
  init {
    this.__db = __db
    // The adapter pairs the statement text with a bind function. Binding is by position only, so
    // the placeholder order in createQuery and the index order in bind must stay identical.
    this.__insertAdapterOfPhoneCommentEntity = object : EntityInsertAdapter<PhoneCommentEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so such an entity is written without an explicit
      // id. Any other id, negative ones included, is written as given. With INSERT OR REPLACE, a
      // row that collides on a uniqueness constraint is deleted and replaced instead of failing
      // the insert; inserting id 7 twice leaves only the second version.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `phone_comments` (`id`,`phone`,`rating`,`comment`,`authorName`,`timestamp`,`isVerifiedUser`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Binds the seven fields in the column order of the INSERT statement, at positions 1 to 7.
      protected override fun bind(statement: SQLiteStatement, entity: PhoneCommentEntity) {
        // The id is bound as a plain long; whether it becomes NULL is decided by nullif in the
        // SQL, not here.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.phone)
        // The Float rating is widened to Double for storage. Reading it back with
        // getDouble().toFloat() returns the same Float, because every Float is exactly
        // representable as a Double.
        statement.bindDouble(3, entity.rating.toDouble())
        statement.bindText(4, entity.comment)
        statement.bindText(5, entity.authorName)
        statement.bindLong(6, entity.timestamp)
        // Booleans are stored as the integers 1 and 0; the read side treats any non-zero value as
        // true.
        val _tmp: Int = if (entity.isVerifiedUser) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (isReadOnly false, inTransaction true), so
   * the insert either completes or rolls back, and failures surface as exceptions.
   */
  public override suspend fun insertComment(comment: PhoneCommentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPhoneCommentEntity.insert(_connection, comment)
  }

  /**
   * All entities are inserted inside one transaction, so a failure partway through rolls back
   * every row from this call.
   */
  public override suspend fun insertComments(comments: List<PhoneCommentEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPhoneCommentEntity.insert(_connection, comments)
  }

  /**
   * Emits every comment whose normalized phone equals askedKey, newest timestamp first. askedKey
   * is bound as is and only the column side is rewritten, so the key must already be in normalized
   * form. For example, a stored "+91 98765-43210" is stripped to "919876543210". It then becomes
   * "9876543210" because it is 12 digits, starts with "91" and its third digit is 9. It therefore
   * matches askedKey "9876543210" but not "+919876543210".
   */
  public override fun getCommentsForPhoneKey(askedKey: String): Flow<List<PhoneCommentEntity>> {
    // The phone column is normalized in SQL to the same lookup key form before comparing.
    val _sql: String =
        "SELECT * FROM phone_comments c WHERE ((SELECT CASE WHEN INSTR(c.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = ?) ORDER BY c.timestamp DESC"
    // createFlow re-runs the whole block and emits a fresh list each time Room reports a write to
    // phone_comments. inTransaction is false, so each run is a single read on one connection.
    return createFlow(__db, false, arrayOf("phone_comments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query has only one placeholder, at position 1: the right-hand side of the
        // normalized-phone comparison.
        _stmt.bindText(_argIndex, askedKey)
        // Column positions are looked up by name in the SELECT * result, so the mapping does not
        // depend on the table's column order. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsVerifiedUser: Int = getColumnIndexOrThrow(_stmt, "isVerifiedUser")
        val _result: MutableList<PhoneCommentEntity> = mutableListOf()
        // step() advances one row and returns false after the last one, so no matches yields an
        // empty list rather than null.
        while (_stmt.step()) {
          val _item: PhoneCommentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpRating: Float
          // SQLite returns the REAL column as a Double, which is narrowed to match the Float
          // entity field.
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsVerifiedUser: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVerifiedUser).toInt()
          _tmpIsVerifiedUser = _tmp != 0
          _item = PhoneCommentEntity(_tmpId,_tmpPhone,_tmpRating,_tmpComment,_tmpAuthorName,_tmpTimestamp,_tmpIsVerifiedUser)
          _result.add(_item)
        }
        // The list is the value of the block, which createFlow emits. The finally block still runs
        // first, so the statement is closed before the list is handed on.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a row
        // read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest comment for the normalized askedKey whose authorName equals authorName, or
   * null when none exists. Here authorName is compared directly. The average and count queries
   * apply LOWER and TRIM first; this one does not.
   */
  public override suspend fun getCommentByPhoneAndAuthorKey(
    authorName: String,
    askedKey: String,
  ): PhoneCommentEntity? {
    // Every query repeats this normalization expression verbatim. Changing one copy alone would
    // make that query disagree with the others about which rows share a phone. ORDER BY timestamp
    // DESC with LIMIT 1 keeps only the newest match, and a tie on timestamp is left to SQLite.
    val _sql: String =
        "SELECT * FROM phone_comments c WHERE ((SELECT CASE WHEN INSTR(c.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = ?) AND c.authorName = ? ORDER BY c.timestamp DESC LIMIT 1"
    // Runs read-only and outside a transaction (isReadOnly true, inTransaction false), which a
    // single SELECT does not need.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Positions follow the order of ? in the SQL: the phone key is position 1 and the author
        // is position 2, even though the method takes authorName first. Swapping these binds would
        // compare the phone against the author name.
        _stmt.bindText(_argIndex, askedKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, authorName)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsVerifiedUser: Int = getColumnIndexOrThrow(_stmt, "isVerifiedUser")
        // Only the first row is read; with LIMIT 1 there is never a second.
        val _result: PhoneCommentEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsVerifiedUser: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVerifiedUser).toInt()
          _tmpIsVerifiedUser = _tmp != 0
          _result = PhoneCommentEntity(_tmpId,_tmpPhone,_tmpRating,_tmpComment,_tmpAuthorName,_tmpTimestamp,_tmpIsVerifiedUser)
        } else {
          // No row means there is no comment for that phone and author, reported as null rather
          // than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns, as a one-shot list, every comment whose normalized phone equals askedKey. The query
   * has no ORDER BY, so the row order is not fixed, unlike getCommentsForPhoneKey, which sorts by
   * timestamp.
   */
  public override suspend fun getCommentsForPhoneListKey(askedKey: String): List<PhoneCommentEntity> {
    val _sql: String =
        "SELECT * FROM phone_comments c WHERE ((SELECT CASE WHEN INSTR(c.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = ?)"
    // A read-only, non-transactional run, like the other single-SELECT lookups.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, askedKey)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsVerifiedUser: Int = getColumnIndexOrThrow(_stmt, "isVerifiedUser")
        val _result: MutableList<PhoneCommentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PhoneCommentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsVerifiedUser: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVerifiedUser).toInt()
          _tmpIsVerifiedUser = _tmp != 0
          _item = PhoneCommentEntity(_tmpId,_tmpPhone,_tmpRating,_tmpComment,_tmpAuthorName,_tmpTimestamp,_tmpIsVerifiedUser)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot list of the 500 most recent comments across all phones. Older rows beyond 500 are not
   * returned, and a tie on timestamp has no fixed order.
   */
  public override suspend fun getAllCommentsList(): List<PhoneCommentEntity> {
    val _sql: String = "SELECT * FROM phone_comments ORDER BY timestamp DESC LIMIT 500"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsVerifiedUser: Int = getColumnIndexOrThrow(_stmt, "isVerifiedUser")
        val _result: MutableList<PhoneCommentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PhoneCommentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsVerifiedUser: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVerifiedUser).toInt()
          _tmpIsVerifiedUser = _tmp != 0
          _item = PhoneCommentEntity(_tmpId,_tmpPhone,_tmpRating,_tmpComment,_tmpAuthorName,_tmpTimestamp,_tmpIsVerifiedUser)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row with a positive id, newest first, with no limit; rows with id 0 or below
   * never appear. The average and count queries draw the same line: only positive-id rows can be
   * matched to accountName or legacyAuthorName.
   */
  public override suspend fun getOwnCommentsList(): List<PhoneCommentEntity> {
    val _sql: String = "SELECT * FROM phone_comments WHERE id > 0 ORDER BY timestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsVerifiedUser: Int = getColumnIndexOrThrow(_stmt, "isVerifiedUser")
        val _result: MutableList<PhoneCommentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PhoneCommentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsVerifiedUser: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVerifiedUser).toInt()
          _tmpIsVerifiedUser = _tmp != 0
          _item = PhoneCommentEntity(_tmpId,_tmpPhone,_tmpRating,_tmpComment,_tmpAuthorName,_tmpTimestamp,_tmpIsVerifiedUser)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable feed of the 50 most recent comments across all phones. Because invalidation is per
   * table, any write to phone_comments re-runs it, even one that leaves these 50 rows unchanged.
   */
  public override fun getAllRecentComments(): Flow<List<PhoneCommentEntity>> {
    val _sql: String = "SELECT * FROM phone_comments ORDER BY timestamp DESC LIMIT 50"
    return createFlow(__db, false, arrayOf("phone_comments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsVerifiedUser: Int = getColumnIndexOrThrow(_stmt, "isVerifiedUser")
        val _result: MutableList<PhoneCommentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PhoneCommentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsVerifiedUser: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVerifiedUser).toInt()
          _tmpIsVerifiedUser = _tmp != 0
          _item = PhoneCommentEntity(_tmpId,_tmpPhone,_tmpRating,_tmpComment,_tmpAuthorName,_tmpTimestamp,_tmpIsVerifiedUser)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Averages ratings over one comment per reviewer for the normalized askedKey, returning null
   * when nothing qualifies. Each row gets a reviewer key. A positive-id row whose
   * LOWER(TRIM(authorName)) equals accountName or legacyAuthorName gets ownReviewerKey. A
   * negative-id row gets ownReviewerKey if it has a positive-id twin with the same normalized
   * phone, timestamp, rating, comment and trimmed lowercase author. Other negative rows get 'dir:'
   * plus the id. All remaining rows get 'name:' plus the trimmed lowercase author.
   */
  public override suspend fun averageRatingForKey(
    accountName: String?,
    legacyAuthorName: String?,
    ownReviewerKey: String,
    askedKey: String,
  ): Float? {
    // Averages only the newest rated comment per reviewer for the asked key.
    val _sql: String =
        "SELECT AVG(sub.rating) FROM (SELECT c.rating AS rating FROM phone_comments c WHERE ((SELECT CASE WHEN INSTR(c.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = ?) AND c.rating > 0 AND c.id = (SELECT x.id FROM phone_comments x WHERE ((SELECT CASE WHEN INSTR(x.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(x.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = ?) AND CASE WHEN (x.id > 0 AND (LOWER(TRIM(x.authorName)) = ? OR LOWER(TRIM(x.authorName)) = ?)) THEN ? WHEN (x.id < 0 AND EXISTS (SELECT 1 FROM phone_comments o WHERE o.id > 0 AND (SELECT CASE WHEN INSTR(o.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(o.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = (SELECT CASE WHEN INSTR(x.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(x.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) AND o.timestamp = x.timestamp AND o.rating = x.rating AND o.comment = x.comment AND LOWER(TRIM(o.authorName)) = LOWER(TRIM(x.authorName)))) THEN ? WHEN x.id < 0 THEN 'dir:' || x.id ELSE 'name:' || LOWER(TRIM(x.authorName)) END = CASE WHEN (c.id > 0 AND (LOWER(TRIM(c.authorName)) = ? OR LOWER(TRIM(c.authorName)) = ?)) THEN ? WHEN (c.id < 0 AND EXISTS (SELECT 1 FROM phone_comments o WHERE o.id > 0 AND (SELECT CASE WHEN INSTR(o.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(o.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = (SELECT CASE WHEN INSTR(c.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) AND o.timestamp = c.timestamp AND o.rating = c.rating AND o.comment = c.comment AND LOWER(TRIM(o.authorName)) = LOWER(TRIM(c.authorName)))) THEN ? WHEN c.id < 0 THEN 'dir:' || c.id ELSE 'name:' || LOWER(TRIM(c.authorName)) END ORDER BY x.timestamp DESC, x.id DESC LIMIT 1)) sub"
    // A row c counts only if c.rating > 0 and c is the newest row, by timestamp then id
    // descending, among rows sharing its normalized phone and reviewer key. Example with
    // accountName "me" and ownReviewerKey "own": id 9 by "Me " at time 100 with rating 4, and id
    // -4 as its twin, both get key "own", and id 9 wins the id tiebreak. Id 5 by "Ann" (rating 2,
    // time 50) and id 8 by "ann " (rating 3, time 80) share "name:ann", and id 8 wins. AVG(4, 3) =
    // 3.5.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The inner x subquery does not require rating > 0. So a reviewer whose newest comment has a
      // rating of 0 or less is left out entirely, and an older rated comment never stands in for
      // it.
      try {
        // Ten placeholders, bound strictly by position. Positions 1 and 2 are askedKey for c and
        // x. Positions 3 and 4 are the account and legacy names for x's own-author test, and 5 and
        // 6 are ownReviewerKey for x's two own branches. Positions 7 to 10 repeat that pattern for
        // c. Any edit to the SQL means recounting every index here.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, askedKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, askedKey)
        _argIndex = 3
        // A null name binds SQL NULL, and a comparison with NULL is never true, so a null
        // accountName disables that half of the own-author test. LOWER and TRIM are applied only
        // to the column, so a non-null name must already be trimmed and lowercase: "me" matches a
        // stored "Me ", but "Me" never matches.
        if (accountName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, accountName)
        }
        _argIndex = 4
        if (legacyAuthorName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, legacyAuthorName)
        }
        _argIndex = 5
        // The same ownReviewerKey fills both own branches on each side, so the account's rows and
        // their negative twins form one reviewer. Only the newest of them is kept.
        _stmt.bindText(_argIndex, ownReviewerKey)
        _argIndex = 6
        _stmt.bindText(_argIndex, ownReviewerKey)
        _argIndex = 7
        if (accountName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, accountName)
        }
        _argIndex = 8
        if (legacyAuthorName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, legacyAuthorName)
        }
        _argIndex = 9
        _stmt.bindText(_argIndex, ownReviewerKey)
        _argIndex = 10
        _stmt.bindText(_argIndex, ownReviewerKey)
        // AVG returns one row even when nothing qualifies, and that row holds NULL, which becomes
        // null here. The else branch covers a step() that yields no row.
        val _result: Float?
        if (_stmt.step()) {
          val _tmp: Float?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            // AVG yields a REAL that is narrowed to Float: 3.5 stays 3.5, while 10/3 becomes
            // 3.3333333.
            _tmp = _stmt.getDouble(0).toFloat()
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the same rows that averageRatingForKey averages: one newest comment per reviewer for
   * the normalized askedKey, kept only when its rating is above 0. This WHERE clause lists
   * c.rating > 0 before the phone test, which does not change the result. In the average's
   * example, ids 9 and 8 are kept, so the count is 2.
   */
  public override suspend fun commentCountForKey(
    accountName: String?,
    legacyAuthorName: String?,
    ownReviewerKey: String,
    askedKey: String,
  ): Int {
    // Counts only the newest rated comment per reviewer for the asked key.
    val _sql: String =
        "SELECT COUNT(*) FROM phone_comments c WHERE c.rating > 0 AND ((SELECT CASE WHEN INSTR(c.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = ?) AND c.id = (SELECT x.id FROM phone_comments x WHERE ((SELECT CASE WHEN INSTR(x.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(x.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = ?) AND CASE WHEN (x.id > 0 AND (LOWER(TRIM(x.authorName)) = ? OR LOWER(TRIM(x.authorName)) = ?)) THEN ? WHEN (x.id < 0 AND EXISTS (SELECT 1 FROM phone_comments o WHERE o.id > 0 AND (SELECT CASE WHEN INSTR(o.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(o.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = (SELECT CASE WHEN INSTR(x.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(x.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) AND o.timestamp = x.timestamp AND o.rating = x.rating AND o.comment = x.comment AND LOWER(TRIM(o.authorName)) = LOWER(TRIM(x.authorName)))) THEN ? WHEN x.id < 0 THEN 'dir:' || x.id ELSE 'name:' || LOWER(TRIM(x.authorName)) END = CASE WHEN (c.id > 0 AND (LOWER(TRIM(c.authorName)) = ? OR LOWER(TRIM(c.authorName)) = ?)) THEN ? WHEN (c.id < 0 AND EXISTS (SELECT 1 FROM phone_comments o WHERE o.id > 0 AND (SELECT CASE WHEN INSTR(o.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(o.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = (SELECT CASE WHEN INSTR(c.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) AND o.timestamp = c.timestamp AND o.rating = c.rating AND o.comment = c.comment AND LOWER(TRIM(o.authorName)) = LOWER(TRIM(c.authorName)))) THEN ? WHEN c.id < 0 THEN 'dir:' || c.id ELSE 'name:' || LOWER(TRIM(c.authorName)) END ORDER BY x.timestamp DESC, x.id DESC LIMIT 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Uses the same ten positions as averageRatingForKey, because the placeholders appear in
        // the same order. A null accountName or legacyAuthorName again binds NULL and disables
        // that half of the own-author test.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, askedKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, askedKey)
        _argIndex = 3
        if (accountName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, accountName)
        }
        _argIndex = 4
        if (legacyAuthorName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, legacyAuthorName)
        }
        _argIndex = 5
        _stmt.bindText(_argIndex, ownReviewerKey)
        _argIndex = 6
        _stmt.bindText(_argIndex, ownReviewerKey)
        _argIndex = 7
        if (accountName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, accountName)
        }
        _argIndex = 8
        if (legacyAuthorName == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, legacyAuthorName)
        }
        _argIndex = 9
        _stmt.bindText(_argIndex, ownReviewerKey)
        _argIndex = 10
        _stmt.bindText(_argIndex, ownReviewerKey)
        // COUNT(*) always returns exactly one row, holding 0 when nothing matches, and its Long is
        // narrowed to Int.
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // A fallback of 0 for a step() that yields no row, which COUNT(*) does not produce.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keyset paging in id order: each call returns up to limit rows with id strictly greater than
   * afterId. Passing the last id of one page as afterId returns the next page. With ids -2, 3, 4,
   * 9 and limit 2, afterId -3 gives -2 and 3, afterId 3 gives 4 and 9, and afterId 9 gives an
   * empty list. Rows at or below the starting afterId are never visited, so starting at 0 skips
   * every negative id.
   */
  public override suspend fun commentDedupePage(afterId: Long, limit: Int): List<PhoneCommentEntity> {
    val _sql: String = "SELECT * FROM phone_comments WHERE id > ? ORDER BY id ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bound as a long so the comparison with the integer id column is numeric.
        _stmt.bindLong(_argIndex, afterId)
        _argIndex = 2
        // limit is the second placeholder. A limit of 0 returns no rows, and SQLite treats a
        // negative LIMIT as no limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
        val _columnIndexOfAuthorName: Int = getColumnIndexOrThrow(_stmt, "authorName")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsVerifiedUser: Int = getColumnIndexOrThrow(_stmt, "isVerifiedUser")
        val _result: MutableList<PhoneCommentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PhoneCommentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpComment: String
          _tmpComment = _stmt.getText(_columnIndexOfComment)
          val _tmpAuthorName: String
          _tmpAuthorName = _stmt.getText(_columnIndexOfAuthorName)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsVerifiedUser: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsVerifiedUser).toInt()
          _tmpIsVerifiedUser = _tmp != 0
          _item = PhoneCommentEntity(_tmpId,_tmpPhone,_tmpRating,_tmpComment,_tmpAuthorName,_tmpTimestamp,_tmpIsVerifiedUser)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes, in one write transaction, every row whose id is in ids. Ids absent from the table
   * match nothing, and a duplicate id only repeats a placeholder.
   */
  public override suspend fun deleteCommentsByIds(ids: List<Long>): Unit {
    // The IN list needs one ? per id, so the SQL is built on each call instead of held as a
    // constant. For three ids it reads "DELETE FROM phone_comments WHERE id IN (?,?,?)".
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM phone_comments WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding walks ids in list order from position 1, one value per placeholder that
        // appendPlaceholders wrote for _inputSize.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A DELETE produces no rows, so one step() executes it fully; its return value is
        // discarded.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes, in one write transaction, rows for the normalized askedKey whose authorName is
   * exactly authorName, exactly 'You', or starts with 'You ('. Under SQLite defaults LIKE ignores
   * case for ASCII letters, so 'you (old)' is removed too. The two equality tests apply no LOWER
   * or TRIM.
   */
  public override suspend fun deleteCommentsByPhoneAndAuthorKey(authorName: String, askedKey: String): Unit {
    // The rows are chosen by id in a subquery and then deleted with id IN, so the normalization
    // expression runs only inside the SELECT. Rows with a matching phone but a different author
    // stay.
    val _sql: String =
        "DELETE FROM phone_comments WHERE id IN (SELECT c.id FROM phone_comments c WHERE ((SELECT CASE WHEN INSTR(c.phone, '@') > 0 THEN t WHEN NOT (t GLOB '*[0-9]*') THEN t ELSE (SELECT CASE WHEN length(d) <= 6 THEN d WHEN length(d) >= 12 AND substr(d,1,2) = '91' AND substr(d,3,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,3) WHEN length(d) >= 11 AND substr(d,1,1) = '0' AND substr(d,2,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN substr(d,2) WHEN length(d) >= 10 AND substr(d,1,4) IN ('1800','1600','1860','1861','1862','1863','1880') THEN d WHEN length(d) = 12 AND substr(d,1,2) = '91' AND substr(d,3,1) BETWEEN '6' AND '9' THEN substr(d,3) WHEN length(d) = 11 AND substr(d,1,1) = '0' AND substr(d,2,1) BETWEEN '6' AND '9' THEN substr(d,2) ELSE d END FROM (SELECT t AS d)) END FROM (SELECT REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(c.phone,'+',''),'-',''),' ',''),'(',''),')',''),'.',''),'/','') AS t)) = ?) AND (c.authorName = ? OR c.authorName = 'You' OR c.authorName LIKE 'You (%'))"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // As in getCommentByPhoneAndAuthorKey, askedKey is position 1 and authorName position 2,
        // the reverse of the parameter order.
        _stmt.bindText(_argIndex, askedKey)
        _argIndex = 2
        _stmt.bindText(_argIndex, authorName)
        // One step() runs the DELETE. No count of removed rows is returned, so the caller cannot
        // tell whether anything matched.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Companion holding the converter list for this class.
   */
  public companion object {
    /**
     * Reports no type converter classes. Every field is bound and read with plain text, long or
     * double calls, including the Boolean, which is stored as 0 or 1.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
