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
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallerEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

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
  ): Boolean? = super@CallerDao_Impl.isCallerBlocked(phone, cleanPhone, last10)

  public override suspend fun isCallerBlocked(phone: String): Boolean? =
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
    cleanPhone: String,
    isFavorite: Boolean,
    resolvedName: String,
    tag: String,
    isVerified: Boolean,
  ): Unit = super@CallerDao_Impl.updateCallerDetailsPreservingFlags(phone, cleanPhone, isFavorite,
      resolvedName, tag, isVerified)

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
    /**
     * This is an empty list because every CallerEntity field maps directly to a SQLite text,
     * integer or real column, so no type converters are needed.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
