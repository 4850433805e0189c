/*
 * Implements CallerDao on a Room database. Three statement adapters, built in init, turn a
 * CallerEntity into bound INSERT, DELETE and UPDATE statements against the callers table, and the
 * raw insert, delete and update methods run them on a write connection. Most other methods pass
 * straight through to CallerDao's own default bodies. A group near the end wraps those defaults in
 * a single transaction, so their several steps commit or roll back together. getAllCallers reads
 * the table back into entities as a Flow that runs again whenever callers changes, and the column
 * order in the SQL, the bind indexes and the row-reading code must all stay in step with
 * CallerEntity's constructor.
 */
package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallerEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CallerDao_Impl(
  private val __db: RoomDatabase,
) : CallerDao {
  /**
   * Shared by insertCallerRaw and insertCallersRaw. It is built once in init and reused for every
   * call.
   */
  private val __insertAdapterOfCallerEntity: EntityInsertAdapter<CallerEntity>

  /**
   * Used only by deleteCaller. It matches rows on phone alone, so every other field of the passed
   * entity is ignored.
   */
  private val __deleteAdapterOfCallerEntity: EntityDeleteOrUpdateAdapter<CallerEntity>

  /**
   * Used only by updateCallerRaw. It rewrites every column of the row whose phone equals
   * entity.phone.
   */
  private val __updateAdapterOfCallerEntity: EntityDeleteOrUpdateAdapter<CallerEntity>

  /**
   * The adapters are assigned here, so all three exist before any DAO method can run. Each holds
   * only SQL text and a bind function, with no connection of its own.
   */
  init {
    this.__insertAdapterOfCallerEntity = object : EntityInsertAdapter<CallerEntity>() {
      // REPLACE means that when this row conflicts with a stored row's unique or primary key,
      // SQLite deletes the old row and inserts this one. Inserting an entity with an existing key
      // therefore overwrites all its columns instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `callers` (`phone`,`name`,`isSpam`,`spamCategory`,`spamCount`,`isVerified`,`tag`,`location`,`carrier`,`avatarUrl`,`isContact`,`isFavorite`,`favoriteOrder`,`notes`,`isBlocked`,`rating`,`ratingsCount`,`totalCallsCount`,`spamScore`,`spamCategoryId`,`verdictVersion`,`cacheTtlSeconds`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind indexes are 1-based and follow the column list in createQuery: index n fills the n-th
      // named column. Adding or reordering a column means changing both places and the reader in
      // getAllCallers.
      protected override fun bind(statement: SQLiteStatement, entity: CallerEntity) {
        statement.bindText(1, entity.phone)
        statement.bindText(2, entity.name)
        // SQLite has no boolean type, so true is stored as 1 and false as 0. getAllCallers reads
        // any non-zero value back as true.
        val _tmp: Int = if (entity.isSpam) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmpSpamCategory: String? = entity.spamCategory
        // Nullable fields bind SQL NULL explicitly rather than skipping the index. A null in the
        // entity therefore leaves the column NULL in the written row.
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
        // rating widens from Float to Double for binding, and getAllCallers narrows it back. A
        // value such as 4.5f round-trips as 4.5 and back to 4.5f unchanged.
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
        // cacheTtlSeconds is already a Long, so it binds without conversion. Null still goes in as
        // NULL.
        val _tmpCacheTtlSeconds: Long? = entity.cacheTtlSeconds
        if (_tmpCacheTtlSeconds == null) {
          statement.bindNull(22)
        } else {
          statement.bindLong(22, _tmpCacheTtlSeconds)
        }
      }
    }
    this.__deleteAdapterOfCallerEntity = object : EntityDeleteOrUpdateAdapter<CallerEntity>() {
      // The phone value alone picks the row. If no row has it, the statement deletes nothing and
      // raises no error.
      protected override fun createQuery(): String = "DELETE FROM `callers` WHERE `phone` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CallerEntity) {
        statement.bindText(1, entity.phone)
      }
    }
    this.__updateAdapterOfCallerEntity = object : EntityDeleteOrUpdateAdapter<CallerEntity>() {
      // With ABORT, a constraint violation fails this statement and undoes its changes. phone
      // appears both in SET and in WHERE, and both are bound from the same entity.phone, so the
      // key is rewritten with its own value and the row cannot move to another number.
      protected override fun createQuery(): String = "UPDATE OR ABORT `callers` SET `phone` = ?,`name` = ?,`isSpam` = ?,`spamCategory` = ?,`spamCount` = ?,`isVerified` = ?,`tag` = ?,`location` = ?,`carrier` = ?,`avatarUrl` = ?,`isContact` = ?,`isFavorite` = ?,`favoriteOrder` = ?,`notes` = ?,`isBlocked` = ?,`rating` = ?,`ratingsCount` = ?,`totalCallsCount` = ?,`spamScore` = ?,`spamCategoryId` = ?,`verdictVersion` = ?,`cacheTtlSeconds` = ? WHERE `phone` = ?"

      // Indexes 1 to 22 mirror the insert binding exactly. Index 23 is the extra WHERE placeholder
      // bound at the end.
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
        // This binds the WHERE phone. An entity whose phone matches no stored row updates nothing.
        statement.bindText(23, entity.phone)
      }
    }
  }

  /**
   * Like every plain override down to updateRatingForPhone, this only passes its arguments to
   * CallerDao's default body. No transaction is opened around it here, unlike the group further
   * down.
   */
  public override suspend fun clearSpamTag(
    phone: String,
    cleanPhone: String,
    last10: String,
  ): Unit = super@CallerDao_Impl.clearSpamTag(phone, cleanPhone, last10)

  /**
   * Each shorter overload is a separate interface method and passes through on its own. It does
   * not go through the three-argument form in this class.
   */
  public override suspend fun clearSpamTag(phone: String): Unit =
      super@CallerDao_Impl.clearSpamTag(phone)

  public override suspend fun deleteCallerByPhone(
    phone: String,
    cleanPhone: String,
    last10: String,
  ): Int = super@CallerDao_Impl.deleteCallerByPhone(phone, cleanPhone, last10)

  public override suspend fun deleteCallerByPhone(phone: String): Int =
      super@CallerDao_Impl.deleteCallerByPhone(phone)

  public override suspend fun getCallerByPhone(
    phone: String,
    cleanPhone: String,
    last10: String,
  ): CallerEntity? = super@CallerDao_Impl.getCallerByPhone(phone, cleanPhone, last10)

  public override suspend fun getCallerByPhone(phone: String, cleanPhone: String): CallerEntity? =
      super@CallerDao_Impl.getCallerByPhone(phone, cleanPhone)

  public override suspend fun getCallerByPhone(phone: String): CallerEntity? =
      super@CallerDao_Impl.getCallerByPhone(phone)

  public override suspend fun incrementCallCount(
    phone: String,
    cleanPhone: String,
    last10: String,
  ): Unit = super@CallerDao_Impl.incrementCallCount(phone, cleanPhone, last10)

  public override suspend fun incrementCallCount(phone: String): Unit =
      super@CallerDao_Impl.incrementCallCount(phone)

  /**
   * This hands off to the default body. This class does not route it through
   * __insertAdapterOfCallerEntity.
   */
  public override suspend fun insertCallerIgnoreRaw(caller: CallerEntity): Long =
      super@CallerDao_Impl.insertCallerIgnoreRaw(caller)

  public override suspend fun insertCallersIgnoreRaw(callers: List<CallerEntity>): List<Long> =
      super@CallerDao_Impl.insertCallersIgnoreRaw(callers)

  public override suspend fun isCallerBlocked(
    phone: String,
    cleanPhone: String,
    last10: String,
  ): Boolean = super@CallerDao_Impl.isCallerBlocked(phone, cleanPhone, last10)

  public override suspend fun isCallerBlocked(phone: String): Boolean =
      super@CallerDao_Impl.isCallerBlocked(phone)

  public override suspend fun markAsContact(
    phone: String,
    cleanPhone: String,
    last10: String,
    resolvedName: String,
    tag: String,
  ): Unit = super@CallerDao_Impl.markAsContact(phone, cleanPhone, last10, resolvedName, tag)

  /**
   * This is a separate overload from the five-argument markAsContact above, and each passes
   * through to its own default body.
   */
  public override suspend fun markAsContact(
    phone: String,
    cleanPhone: String,
    last10: String,
  ): Unit = super@CallerDao_Impl.markAsContact(phone, cleanPhone, last10)

  public override suspend fun recomputeRatingsFromReviews(): Unit =
      super@CallerDao_Impl.recomputeRatingsFromReviews()

  /**
   * This is the only pass-through that is not a suspend function, so callers may invoke it outside
   * a coroutine. This class adds no threading of its own.
   */
  public override fun rememberFavouriteForTheAccount(phone: String, isFavorite: Boolean): Unit =
      super@CallerDao_Impl.rememberFavouriteForTheAccount(phone, isFavorite)

  public override suspend fun reportSpam(phone: String, cleanPhone: String): Unit =
      super@CallerDao_Impl.reportSpam(phone, cleanPhone)

  public override suspend fun setBlockedStatus(phone: String, isBlocked: Boolean): Unit =
      super@CallerDao_Impl.setBlockedStatus(phone, isBlocked)

  public override suspend fun setBlockedStatusAcrossVariants(
    phone: String,
    cleanPhone: String,
    last10: String,
    isBlocked: Boolean,
  ): Unit = super@CallerDao_Impl.setBlockedStatusAcrossVariants(phone, cleanPhone, last10,
      isBlocked)

  public override suspend fun setBlockedStatusAcrossVariants(phone: String, isBlocked: Boolean):
      Unit = super@CallerDao_Impl.setBlockedStatusAcrossVariants(phone, isBlocked)

  public override suspend fun setFavoriteOrder(
    phone: String,
    order: Int,
    cleanPhone: String,
    last10: String,
  ): Unit = super@CallerDao_Impl.setFavoriteOrder(phone, order, cleanPhone, last10)

  public override suspend fun setFavoriteOrder(phone: String, order: Int): Unit =
      super@CallerDao_Impl.setFavoriteOrder(phone, order)

  public override suspend fun setFavoriteStatus(phone: String, isFavorite: Boolean): Unit =
      super@CallerDao_Impl.setFavoriteStatus(phone, isFavorite)

  public override suspend fun setFavoriteStatusAcrossVariants(
    phone: String,
    cleanPhone: String,
    last10: String,
    resolvedName: String,
    isFavorite: Boolean,
  ): Unit = super@CallerDao_Impl.setFavoriteStatusAcrossVariants(phone, cleanPhone, last10,
      resolvedName, isFavorite)

  public override suspend fun setFavoriteStatusAcrossVariants(
    phone: String,
    cleanPhone: String,
    last10: String,
    isFavorite: Boolean,
  ): Unit = super@CallerDao_Impl.setFavoriteStatusAcrossVariants(phone, cleanPhone, last10,
      isFavorite)

  public override suspend fun setFavoriteStatusAcrossVariants(phone: String, isFavorite: Boolean):
      Unit = super@CallerDao_Impl.setFavoriteStatusAcrossVariants(phone, isFavorite)

  public override suspend fun unmarkSpam(
    phone: String,
    cleanPhone: String,
    last10: String,
  ): Unit = super@CallerDao_Impl.unmarkSpam(phone, cleanPhone, last10)

  public override suspend fun unmarkSpam(phone: String): Unit =
      super@CallerDao_Impl.unmarkSpam(phone)

  /**
   * updateCaller passes through to the default body, while updateCallerRaw below runs the UPDATE
   * adapter directly.
   */
  public override suspend fun updateCaller(caller: CallerEntity): Unit =
      super@CallerDao_Impl.updateCaller(caller)

  public override suspend fun updateCallerDetailsPreservingFlags(
    phone: String,
    name: String,
    isContact: Boolean,
    tag: String?,
    notes: String?,
    isVerified: Boolean,
  ): Unit = super@CallerDao_Impl.updateCallerDetailsPreservingFlags(phone, name, isContact, tag,
      notes, isVerified)

  public override suspend fun updateCallerNameAcrossVariants(
    phone: String,
    cleanPhone: String,
    last10: String,
    resolvedName: String,
  ): Unit = super@CallerDao_Impl.updateCallerNameAcrossVariants(phone, cleanPhone, last10,
      resolvedName)

  public override suspend fun updateCallerNameAcrossVariants(phone: String, resolvedName: String):
      Unit = super@CallerDao_Impl.updateCallerNameAcrossVariants(phone, resolvedName)

  public override suspend fun updateCallerNotes(
    phone: String,
    cleanPhone: String,
    last10: String,
    notes: String,
  ): Unit = super@CallerDao_Impl.updateCallerNotes(phone, cleanPhone, last10, notes)

  public override suspend fun updateCallerNotes(phone: String, notes: String): Unit =
      super@CallerDao_Impl.updateCallerNotes(phone, notes)

  public override suspend fun updateCallerTag(
    phone: String,
    cleanPhone: String,
    last10: String,
    tag: String,
  ): Unit = super@CallerDao_Impl.updateCallerTag(phone, cleanPhone, last10, tag)

  public override suspend fun updateCallerTag(phone: String, tag: String): Unit =
      super@CallerDao_Impl.updateCallerTag(phone, tag)

  public override suspend fun updateCallerTagOnVariants(
    phone: String,
    cleanPhone: String,
    last10: String,
    tag: String,
  ): Unit = super@CallerDao_Impl.updateCallerTagOnVariants(phone, cleanPhone, last10, tag)

  public override suspend fun updateRatingForPhone(phone: String, rating: Float, ratingsCount: Int):
      Unit = super@CallerDao_Impl.updateRatingForPhone(phone, rating, ratingsCount)

  public override suspend fun updateRatingForPhone(
    phone: String,
    cleanPhone: String,
    last10: String,
    rating: Float,
    ratingsCount: Int,
  ): Unit = super@CallerDao_Impl.updateRatingForPhone(phone, cleanPhone, last10, rating,
      ratingsCount)

  /**
   * performSuspending with isReadOnly false and inTransaction true takes a writer connection and
   * runs the block in a transaction. insertAndReturnId returns the SQLite row id of the written
   * row.
   */
  public override suspend fun insertCallerRaw(caller: CallerEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfCallerEntity.insertAndReturnId(_connection, caller)
  }

  /**
   * All rows go through one transaction, so a failure part-way rolls back the whole list. The
   * returned ids follow the order of callers.
   */
  public override suspend fun insertCallersRaw(callers: List<CallerEntity>): List<Long> =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallerEntity.insertAndReturnIdsList(_connection, callers)
  }

  /**
   * handle reports how many rows it deleted. The Unit return drops that count, so the caller
   * cannot tell whether any row matched.
   */
  public override suspend fun deleteCaller(caller: CallerEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfCallerEntity.handle(_connection, caller)
  }

  /**
   * As with deleteCaller, the affected-row count is dropped. An entity whose phone is not stored
   * passes without an error.
   */
  public override suspend fun updateCallerRaw(caller: CallerEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfCallerEntity.handle(_connection, caller)
  }

  // The following run the interface's default implementations inside one transaction.
  public override suspend fun setFavoriteForPerson(
    phone: String,
    cleanPhone: String,
    last10: String,
    isFavorite: Boolean,
    resolvedName: String,
  ): Boolean = performInTransactionSuspending(__db, {
    // An exception from the default body rolls back every write it made. A normal return commits
    // them, and the Boolean is passed through.
    super@CallerDao_Impl.setFavoriteForPerson(phone, cleanPhone, last10, isFavorite, resolvedName)
  })

  public override suspend fun insertCaller(caller: CallerEntity): Unit = performInTransactionSuspending(__db,
      {
    // Here the default body, not the insert adapter directly, decides which statements run. The
    // surrounding transaction makes them take effect together.
    super@CallerDao_Impl.insertCaller(caller)
  })

  public override suspend fun insertCallers(callers: List<CallerEntity>): Unit =
      performInTransactionSuspending(__db, {
    // One transaction covers the whole list. If the default body throws, no write from the list is
    // kept.
    super@CallerDao_Impl.insertCallers(callers)
  })

  public override suspend fun insertCallerIgnore(caller: CallerEntity): Long =
      performInTransactionSuspending(__db, {
    // The Long produced by the default body is returned as-is once the transaction commits.
    super@CallerDao_Impl.insertCallerIgnore(caller)
  })

  public override suspend fun insertCallersIgnore(callers: List<CallerEntity>): List<Long> =
      performInTransactionSuspending(__db, {
    // The id list from the default body is returned unchanged after commit, and a rollback
    // surfaces as the thrown exception instead of a list.
    super@CallerDao_Impl.insertCallersIgnore(callers)
  })

  public override suspend fun markAsContactsBatch(contacts: List<CallerEntity>): Unit =
      performInTransactionSuspending(__db, {
    // The whole batch shares one transaction, so a failure on any contact undoes the marks already
    // made for earlier ones.
    super@CallerDao_Impl.markAsContactsBatch(contacts)
  })

  public override fun getAllCallers(): Flow<List<CallerEntity>> {
    // ORDER BY name uses SQLite's default BINARY collation, so sorting is by character code and
    // case-sensitive: "Zoe" comes before "adam". LIMIT 2000 caps each emission, so rows past the
    // 2000th name never reach collectors.
    val _sql: String = "SELECT * FROM callers ORDER BY name ASC LIMIT 2000"
    // createFlow runs the block when collected and again each time a write to the callers table is
    // reported. false means the read is not forced into a transaction.
    return createFlow(__db, false, arrayOf("callers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once per query rather than once per row.
        // getColumnIndexOrThrow throws if the result lacks a column, so a missing field fails the
        // query instead of misreading data.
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
        // step moves to the next row and returns false after the last one. An empty table
        // therefore yields an empty list, never null.
        while (_stmt.step()) {
          val _item: CallerEntity
          val _tmpPhone: String
          // Non-null String fields are read with getText without an isNull check. The nullable
          // ones below check first, so SQL NULL becomes Kotlin null.
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpIsSpam: Boolean
          val _tmp: Int
          // Integers come back as Long and are narrowed with toInt. A stored value above
          // Int.MAX_VALUE would wrap, for example 2147483648 becomes -2147483648.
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
          // favoriteOrder is read the same way as the counters, so whatever order value
          // setFavoriteOrder stored comes back as an Int.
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
            // cacheTtlSeconds keeps its full Long range, unlike the counters narrowed to Int
            // above.
            _tmpCacheTtlSeconds = _stmt.getLong(_columnIndexOfCacheTtlSeconds)
          }
          // Arguments are positional, so their order must match CallerEntity's constructor.
          // Swapping two same-typed fields such as tag and location would compile and silently mix
          // their values.
          _item = CallerEntity(_tmpPhone,_tmpName,_tmpIsSpam,_tmpSpamCategory,_tmpSpamCount,_tmpIsVerified,_tmpTag,_tmpLocation,_tmpCarrier,_tmpAvatarUrl,_tmpIsContact,_tmpIsFavorite,_tmpFavoriteOrder,_tmpNotes,_tmpIsBlocked,_tmpRating,_tmpRatingsCount,_tmpTotalCallsCount,_tmpSpamScore,_tmpSpamCategoryId,_tmpVerdictVersion,_tmpCacheTtlSeconds)
          _result.add(_item)
        }
        // The list is the block's value, which createFlow emits to collectors for this run.
        _result
      } finally {
        // finally closes the prepared statement on every run, including when a column lookup or
        // read throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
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
  public suspend fun upsertCaller(caller: CallerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertionAdapterOfCallerEntity.upsert(_connection, caller)
  }

  /**
   * Upserts each entity of the list in order within one transaction, so if one fails the whole
   * batch is rolled back. An empty list writes nothing. If the list holds two entities with the
   * same phone, the later one wins: its insert conflicts with the row just written and falls back
   * to the update.
   */
  public suspend fun upsertCallers(callers: List<CallerEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertionAdapterOfCallerEntity.upsert(_connection, callers)
  }

  /**
   * Suspending, one-shot version of getSpammers with a limit chosen by the caller. It runs on a
   * read-only connection outside a transaction (true, false) and returns a plain list, so later
   * changes to the table are not reflected in it.
   */
  public suspend fun getSpammersList(limit: Int): List<CallerEntity> {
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
      searchCallersQuery(_sql, query, _connection)
    }
  }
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
    tag: String?,
    notes: String?,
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
    if (tag == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, tag)
    _argIndex = 4
    if (tag == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, tag)
    _argIndex = 5
    if (notes == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, notes)
    _argIndex = 6
    if (notes == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, notes)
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
  /**
   * Every method passes this database to performSuspending, which supplies the connection that
   * statements are prepared on.
   */
  private val db: RoomDatabase = __db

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
    // The listed ids are read once, in agg, so each id takes one bound parameter.
    _stringBuilder.append("            WITH agg AS (\n")
    _stringBuilder.append("                SELECT AVG(pc.rating) AS avgRating, COUNT(*) AS reviewCount\n")
    _stringBuilder.append("                FROM phone_comments pc\n")
    _stringBuilder.append("                WHERE pc.id IN (")
    val _inputSize: Int = reviewIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // Reviews with a rating of 0 or less are left out of both the average and the count, so they
    // never pull the average toward zero.
    _stringBuilder.append(") AND pc.rating > 0")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )\n")
    _stringBuilder.append("            UPDATE callers SET\n")
    _stringBuilder.append("                rating = COALESCE((\n")
    // Rounds the average to one decimal and clamps it to the range 1 to 5. For example, ratings 4,
    // 5 and 4 average 4.333; times 10 plus 0.5 gives 43.83, the integer cast gives 43, and
    // dividing by 10.0 gives 4.3.
    _stringBuilder.append("                    SELECT MIN(5.0, MAX(1.0, CAST(avgRating * 10.0 + 0.5 AS INTEGER) / 10.0))\n")
    _stringBuilder.append("                    FROM agg\n")
    // When no listed review has a positive rating, AVG is NULL and the clamp stays NULL, so
    // COALESCE stores 0.0. An empty id list gives an empty IN set, so it also leads to 0.0 and a
    // count of 0.
    _stringBuilder.append("                ), 0.0),")
    _stringBuilder.append("\n")
    _stringBuilder.append("                ratingsCount = (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    SELECT reviewCount")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    FROM agg")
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
      // The phone takes the last placeholder, index n+1, which is 4 when there are 3 ids.
      _argIndex = 1 + _inputSize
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
}
