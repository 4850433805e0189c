/*
 * Maps CallerEntity objects to and from rows of the callers table through Room. All writes go
 * through one upsert adapter that pairs an INSERT with an UPDATE keyed on phone. Both statements
 * bind the same 22 values in the same column order, and the two upsert methods run the adapter
 * inside a write transaction. Reads come in two shapes: Flow methods that re-run their query
 * whenever the callers table changes, and suspend methods that run once on a read-only connection.
 * Every read looks up column positions by name, steps through the rows, and builds one
 * CallerEntity per row, checking nullable columns before reading them.
 */
package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallerEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

// Room implementation of CallerDao: reads caller rows and maps each one to a CallerEntity.
public class CallerDao_Impl(
  __db: RoomDatabase,
) : CallerDao {
  /**
   * Database handle shared by every method. The adapter calls, performSuspending and createFlow
   * all get their connections from it, and each connection is only used inside the lambda it is
   * passed to.
   */
  private val __db: RoomDatabase

  /**
   * Property initialisers and init blocks run in declaration order, so __db is assigned here
   * before the adapter field below is built. The val has no initialiser of its own and is assigned
   * exactly once, in this block.
   */
  init {
    this.__db = __db
  }

  /**
   * Holds the insert and update halves used for every write. Room's upsert tries the INSERT first.
   * When that fails on a unique-constraint conflict, it runs the UPDATE for the same entity, so a
   * caller whose phone already exists is overwritten in place rather than duplicated. The two bind
   * methods must stay in step, and adding a column means editing both queries, both binders and
   * all four read mappings.
   */
  private val __upsertionAdapterOfCallerEntity: EntityUpsertAdapter<CallerEntity> = EntityUpsertAdapter<CallerEntity>(object : EntityInsertAdapter<CallerEntity>() {
    // Names every column explicitly, so the 22 placeholders follow this list and not the table's
    // physical column order; a column left out of this list is not written on insert.
    protected override fun createQuery(): String = "INSERT INTO `callers` (`phone`,`name`,`isSpam`,`spamCategory`,`spamCount`,`isVerified`,`tag`,`location`,`carrier`,`avatarUrl`,`isContact`,`isFavorite`,`favoriteOrder`,`notes`,`isBlocked`,`rating`,`ratingsCount`,`totalCallsCount`,`spamScore`,`spamCategoryId`,`verdictVersion`,`cacheTtlSeconds`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds one entity into the INSERT. Indices are 1-based, and each one must match the position
    // of its column in the query above. SQLite stores values by position without checking types
    // strictly, so a shift by one would put values in the wrong columns without any error.
    protected override fun bind(statement: SQLiteStatement, entity: CallerEntity) {
      // phone, name, tag, location, carrier and notes are bound with bindText directly, with no
      // null branch, because the entity exposes them as non-null Strings.
      statement.bindText(1, entity.phone)
      statement.bindText(2, entity.name)
      // SQLite has no boolean type, so each flag is stored as 1 or 0. The readers turn any
      // non-zero value back into true, so a stored 2 would also read as true.
      val _tmp: Int = if (entity.isSpam) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      // Nullable fields are copied to a local so the null check and the bind see the same value. A
      // null becomes an SQL NULL through bindNull, and the readers map NULL back to null rather
      // than to an empty string.
      val _tmpSpamCategory: String? = entity.spamCategory
      if (_tmpSpamCategory == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpSpamCategory)
      }
      // Int counts are widened with toLong, which is lossless, so any Int written here reads back
      // unchanged through getLong().toInt(); for example -1 goes in as -1L and comes back as -1.
      statement.bindLong(5, entity.spamCount.toLong())
      val _tmp_1: Int = if (entity.isVerified) 1 else 0
      statement.bindLong(6, _tmp_1.toLong())
      statement.bindText(7, entity.tag)
      statement.bindText(8, entity.location)
      statement.bindText(9, entity.carrier)
      val _tmpAvatarUrl: String? = entity.avatarUrl
      if (_tmpAvatarUrl == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpAvatarUrl)
      }
      val _tmp_2: Int = if (entity.isContact) 1 else 0
      statement.bindLong(11, _tmp_2.toLong())
      val _tmp_3: Int = if (entity.isFavorite) 1 else 0
      statement.bindLong(12, _tmp_3.toLong())
      // favoriteOrder is written for every caller, favourite or not; within this class only
      // getFavoriteCallers sorts by it.
      statement.bindLong(13, entity.favoriteOrder.toLong())
      statement.bindText(14, entity.notes)
      val _tmp_4: Int = if (entity.isBlocked) 1 else 0
      statement.bindLong(15, _tmp_4.toLong())
      // The Float rating is widened to Double for bindDouble. Widening is exact, so reading it
      // back with getDouble().toFloat() returns the same Float: 4.5f goes in as 4.5 and comes back
      // as 4.5f.
      statement.bindDouble(16, entity.rating.toDouble())
      statement.bindLong(17, entity.ratingsCount.toLong())
      statement.bindLong(18, entity.totalCallsCount.toLong())
      statement.bindLong(19, entity.spamScore.toLong())
      val _tmpSpamCategoryId: String? = entity.spamCategoryId
      if (_tmpSpamCategoryId == null) {
        statement.bindNull(20)
      } else {
        statement.bindText(20, _tmpSpamCategoryId)
      }
      val _tmpVerdictVersion: String? = entity.verdictVersion
      if (_tmpVerdictVersion == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpVerdictVersion)
      }
      // cacheTtlSeconds is already a Long, so it binds without conversion. A null is stored as SQL
      // NULL, which the readers keep distinct from a stored 0.
      val _tmpCacheTtlSeconds: Long? = entity.cacheTtlSeconds
      if (_tmpCacheTtlSeconds == null) {
        statement.bindNull(22)
      } else {
        statement.bindLong(22, _tmpCacheTtlSeconds)
      }
    }
  }, object : EntityDeleteOrUpdateAdapter<CallerEntity>() {
    // The WHERE clause matches on phone, so phone decides which row the fallback update
    // overwrites. phone also appears in the SET list, but it is bound to the same value as the
    // WHERE placeholder. So the key itself stays the same and every other column is replaced with
    // the entity's values.
    protected override fun createQuery(): String = "UPDATE `callers` SET `phone` = ?,`name` = ?,`isSpam` = ?,`spamCategory` = ?,`spamCount` = ?,`isVerified` = ?,`tag` = ?,`location` = ?,`carrier` = ?,`avatarUrl` = ?,`isContact` = ?,`isFavorite` = ?,`favoriteOrder` = ?,`notes` = ?,`isBlocked` = ?,`rating` = ?,`ratingsCount` = ?,`totalCallsCount` = ?,`spamScore` = ?,`spamCategoryId` = ?,`verdictVersion` = ?,`cacheTtlSeconds` = ? WHERE `phone` = ?"

    // Binds placeholders 1 to 22 exactly as the insert does, then adds the key for the WHERE
    // clause. If a column changed in one binder but not the other, inserts and updates would store
    // different layouts for the same entity.
    protected override fun bind(statement: SQLiteStatement, entity: CallerEntity) {
      statement.bindText(1, entity.phone)
      statement.bindText(2, entity.name)
      val _tmp: Int = if (entity.isSpam) 1 else 0
      statement.bindLong(3, _tmp.toLong())
      val _tmpSpamCategory: String? = entity.spamCategory
      if (_tmpSpamCategory == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpSpamCategory)
      }
      statement.bindLong(5, entity.spamCount.toLong())
      val _tmp_1: Int = if (entity.isVerified) 1 else 0
      statement.bindLong(6, _tmp_1.toLong())
      statement.bindText(7, entity.tag)
      statement.bindText(8, entity.location)
      statement.bindText(9, entity.carrier)
      val _tmpAvatarUrl: String? = entity.avatarUrl
      if (_tmpAvatarUrl == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpAvatarUrl)
      }
      val _tmp_2: Int = if (entity.isContact) 1 else 0
      statement.bindLong(11, _tmp_2.toLong())
      val _tmp_3: Int = if (entity.isFavorite) 1 else 0
      statement.bindLong(12, _tmp_3.toLong())
      statement.bindLong(13, entity.favoriteOrder.toLong())
      statement.bindText(14, entity.notes)
      val _tmp_4: Int = if (entity.isBlocked) 1 else 0
      statement.bindLong(15, _tmp_4.toLong())
      statement.bindDouble(16, entity.rating.toDouble())
      statement.bindLong(17, entity.ratingsCount.toLong())
      statement.bindLong(18, entity.totalCallsCount.toLong())
      statement.bindLong(19, entity.spamScore.toLong())
      val _tmpSpamCategoryId: String? = entity.spamCategoryId
      if (_tmpSpamCategoryId == null) {
        statement.bindNull(20)
      } else {
        statement.bindText(20, _tmpSpamCategoryId)
      }
      val _tmpVerdictVersion: String? = entity.verdictVersion
      if (_tmpVerdictVersion == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpVerdictVersion)
      }
      val _tmpCacheTtlSeconds: Long? = entity.cacheTtlSeconds
      if (_tmpCacheTtlSeconds == null) {
        statement.bindNull(22)
      } else {
        statement.bindLong(22, _tmpCacheTtlSeconds)
      }
      // Placeholder 23 is the WHERE value. It repeats entity.phone, so the update only touches the
      // row whose phone equals the entity's.
      statement.bindText(23, entity.phone)
    }
  })

  /**
   * Runs a single upsert on a writable connection inside a transaction (read-only false,
   * in-transaction true), suspending the caller instead of blocking a thread. Any exception other
   * than the conflict Room handles by updating propagates to the caller, and the transaction is
   * rolled back.
   */
  public override suspend fun upsertCaller(caller: CallerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertionAdapterOfCallerEntity.upsert(_connection, caller)
  }

  /**
   * Upserts each entity of the list in order within one transaction, so if one fails the whole
   * batch is rolled back. An empty list writes nothing. If the list holds two entities with the
   * same phone, the later one wins: its insert conflicts with the row just written and falls back
   * to the update.
   */
  public override suspend fun upsertCallers(callers: List<CallerEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertionAdapterOfCallerEntity.upsert(_connection, callers)
  }

  /**
   * Returns a Flow that runs the query when collected and again each time Room invalidates the
   * callers table, so any upsert through this class causes a fresh list to be emitted. Calling
   * this method only builds the Flow; nothing is read until it is collected.
   */
  public override fun getSpammers(): Flow<List<CallerEntity>> {
    // Keeps callers marked as spam but not blocked, busiest first, and caps the result at 5000
    // rows. Example: spam rows with totalCallsCount 40, 7 and 40, where one of the 40s is blocked,
    // give two entries, 40 then 7. Rows with equal totalCallsCount have no defined order among
    // themselves.
    val _sql: String = "SELECT * FROM callers WHERE isSpam=1 AND isBlocked=0 ORDER BY totalCallsCount DESC LIMIT 5000"
    // The false argument runs the query outside a transaction. The array lists the only table
    // whose changes trigger a re-query, so a query that also reads other tables would need them
    // listed here too.
    return createFlow(__db, false, arrayOf("callers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement on every path, including when a column
      // lookup or row mapping throws, so a failed run does not leave the statement open.
      try {
        // Column positions are looked up by name once, before the loop, so the mapping does not
        // depend on the order SELECT * returns columns in. If a column is missing, the lookup
        // throws and no rows are read.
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
        // Starts empty, so a query that matches no rows yields an empty list, never null.
        val _result: MutableList<CallerEntity> = mutableListOf()
        // step() advances to the next row and returns false after the last one; each pass reads
        // the current row into a new CallerEntity.
        while (_stmt.step()) {
          val _item: CallerEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsSpam: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSpam).toInt()
          // Converts the stored integer to a Boolean by comparing it with zero: 1 becomes true and
          // 0 becomes false.
          _tmpIsSpam = _tmp != 0
          // getText is called only after isNull reports a value, so an SQL NULL never reaches
          // getText; the entity gets null instead.
          val _tmpSpamCategory: String?
          if (_stmt.isNull(_columnIndexOfSpamCategory)) {
            _tmpSpamCategory = null
          } else {
            _tmpSpamCategory = _stmt.getText(_columnIndexOfSpamCategory)
          }
          val _tmpSpamCount: Int
          // Narrowed from Long with toInt. Every value this class writes came from an Int, so it
          // fits. A larger value stored by other means would wrap: 3000000000 would become
          // -1294967296.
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
          // Reads the REAL column as a Double and narrows it to a Float, undoing the widening done
          // at bind time.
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
            // Read with getLong and kept as a Long, unlike the Int fields, so the full 64-bit
            // range survives the round trip.
            _tmpCacheTtlSeconds = _stmt.getLong(_columnIndexOfCacheTtlSeconds)
          }
          // Arguments are passed by position, so their order must match CallerEntity's
          // constructor. Adjacent fields of the same type, such as the Int counts or the nullable
          // Strings, could be swapped here without a compile error.
          _item = CallerEntity(_tmpPhone, _tmpName, _tmpIsSpam, _tmpSpamCategory, _tmpSpamCount,
              _tmpIsVerified, _tmpTag, _tmpLocation, _tmpCarrier, _tmpAvatarUrl, _tmpIsContact,
              _tmpIsFavorite, _tmpFavoriteOrder, _tmpNotes, _tmpIsBlocked, _tmpRating,
              _tmpRatingsCount, _tmpTotalCallsCount, _tmpSpamScore, _tmpSpamCategoryId,
              _tmpVerdictVersion, _tmpCacheTtlSeconds)
          _result.add(_item)
        }
        // The list is the lambda's last expression and therefore its result, which createFlow
        // emits as the Flow's next value.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Suspending, one-shot version of getSpammers with a limit chosen by the caller. It runs on a
   * read-only connection outside a transaction (true, false) and returns a plain list, so later
   * changes to the table are not reflected in it.
   */
  public override suspend fun getSpammersList(limit: Int): List<CallerEntity> {
    // The limit is a bound parameter, not text joined into the SQL. Example: with 10 matching
    // rows, limit 3 returns the three with the highest totalCallsCount and limit 0 returns an
    // empty list. A negative limit is treated by SQLite as no limit at all.
    val _sql: String = "SELECT * FROM callers WHERE isSpam=1 AND isBlocked=0 ORDER BY totalCallsCount DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameters are 1-based, so index 1 is the single placeholder after LIMIT. It must be
        // bound before the first step(), which is why it comes before the loop.
        _stmt.bindLong(_argIndex, limit.toLong())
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
          // Same positional construction as in getSpammers; any change to CallerEntity's
          // constructor must be repeated in all four readers.
          _item = CallerEntity(_tmpPhone, _tmpName, _tmpIsSpam, _tmpSpamCategory, _tmpSpamCount,
              _tmpIsVerified, _tmpTag, _tmpLocation, _tmpCarrier, _tmpAvatarUrl, _tmpIsContact,
              _tmpIsFavorite, _tmpFavoriteOrder, _tmpNotes, _tmpIsBlocked, _tmpRating,
              _tmpRatingsCount, _tmpTotalCallsCount, _tmpSpamScore, _tmpSpamCategoryId,
              _tmpVerdictVersion, _tmpCacheTtlSeconds)
          _result.add(_item)
        }
        // Handed back through performSuspending to the suspended caller once all rows have been
        // read.
        _result
      } finally {
        // Closed inside the block, before performSuspending releases the connection, so the
        // statement never outlives the connection it was prepared on.
        _stmt.close()
      }
    }
  }

  /**
   * Flow of all blocked callers, whether or not they are marked as spam; like the other Flows, it
   * re-queries on any change to callers.
   */
  public override fun getBlockedCallers(): Flow<List<CallerEntity>> {
    // There is no ORDER BY, so row order is whatever SQLite produces and may differ between
    // emissions. When more than 5000 rows match, the LIMIT keeps an unspecified subset of them.
    val _sql: String = "SELECT * FROM callers WHERE isBlocked = 1 LIMIT 5000"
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
          // isBlocked is still read and mapped even though the WHERE clause fixes it to 1, because
          // every reader builds the full entity from all 22 columns.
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
          _item = CallerEntity(_tmpPhone, _tmpName, _tmpIsSpam, _tmpSpamCategory, _tmpSpamCount,
              _tmpIsVerified, _tmpTag, _tmpLocation, _tmpCarrier, _tmpAvatarUrl, _tmpIsContact,
              _tmpIsFavorite, _tmpFavoriteOrder, _tmpNotes, _tmpIsBlocked, _tmpRating,
              _tmpRatingsCount, _tmpTotalCallsCount, _tmpSpamScore, _tmpSpamCategoryId,
              _tmpVerdictVersion, _tmpCacheTtlSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of blocked callers on a read-only connection; the result is a snapshot and does
   * not update afterwards.
   */
  public override suspend fun getBlockedCallersList(): List<CallerEntity> {
    // Unlike getBlockedCallers, this query has no LIMIT, so it returns every blocked row; like it,
    // it has no ORDER BY.
    val _sql: String = "SELECT * FROM callers WHERE isBlocked = 1"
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
        // Every row is built into an entity before the method returns, so memory use grows with
        // the number of blocked callers.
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
          _item = CallerEntity(_tmpPhone, _tmpName, _tmpIsSpam, _tmpSpamCategory, _tmpSpamCount,
              _tmpIsVerified, _tmpTag, _tmpLocation, _tmpCarrier, _tmpAvatarUrl, _tmpIsContact,
              _tmpIsFavorite, _tmpFavoriteOrder, _tmpNotes, _tmpIsBlocked, _tmpRating,
              _tmpRatingsCount, _tmpTotalCallsCount, _tmpSpamScore, _tmpSpamCategoryId,
              _tmpVerdictVersion, _tmpCacheTtlSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow of favourite callers sorted by favoriteOrder, re-emitted whenever the callers table
   * changes.
   */
  public override fun getFavoriteCallers(): Flow<List<CallerEntity>> {
    // Sorts by favoriteOrder and breaks ties by name, both ascending. Example: (2, Ann), (1, Zed)
    // and (1, Bob) come out as Bob, Zed, Ann. At most 5000 rows are kept, taken from the front of
    // that order.
    val _sql: String = "SELECT * FROM callers WHERE isFavorite = 1 ORDER BY favoriteOrder ASC, name ASC LIMIT 5000"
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
          // isFavorite is mapped like every other flag; within this query it always reads as true.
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
          _item = CallerEntity(_tmpPhone, _tmpName, _tmpIsSpam, _tmpSpamCategory, _tmpSpamCount,
              _tmpIsVerified, _tmpTag, _tmpLocation, _tmpCarrier, _tmpAvatarUrl, _tmpIsContact,
              _tmpIsFavorite, _tmpFavoriteOrder, _tmpNotes, _tmpIsBlocked, _tmpRating,
              _tmpRatingsCount, _tmpTotalCallsCount, _tmpSpamScore, _tmpSpamCategoryId,
              _tmpVerdictVersion, _tmpCacheTtlSeconds)
          // Entities are appended in the order step() yields rows, so the list keeps the
          // favoriteOrder-then-name sort.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Companion object that Room consults for the type converters this DAO depends on.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
