/*
 * Stores and reads SMS rows in the `sms_messages` table through Room, turning each `SmsEntity`
 * into statement parameters on the way in and rebuilding entities column by column on the way out.
 * Two insert adapters share one column binding and differ only in conflict policy: one replaces a
 * clashing row, the other skips it. Writes run in a writable transaction through
 * `performSuspending`, and one-shot reads run read-only without one. The two `Flow` queries are
 * built with `createFlow` on the `sms_messages` table, so any write here that changes that table
 * makes them run again and emit a fresh list. Conversation queries pick rows by comparing the
 * stored address with three caller-supplied forms of a phone number.
 */
package com.example.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.SmsEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class SmsDao_Impl(
  __db: RoomDatabase,
) : SmsDao {
  /**
   * Connection source for every query and write below, and the database whose table invalidations
   * drive the two flows.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter that replaces on conflict, used by `insertMessage` and `insertMessages`.
   */
  private val __insertAdapterOfSmsEntity: EntityInsertAdapter<SmsEntity>

  /**
   * Insert adapter that ignores conflicts, used only by `insertMessagesIgnore`.
   */
  private val __insertAdapterOfSmsEntity_1: EntityInsertAdapter<SmsEntity>
  init {
    // Assigned before the adapters are built so every field is set once the constructor returns.
    this.__db = __db
    this.__insertAdapterOfSmsEntity = object : EntityInsertAdapter<SmsEntity>() {
      // `nullif(?, 0)` turns an id of 0 into NULL and passes any other id through unchanged. With
      // OR REPLACE, a row that clashes with an existing row on a unique or primary-key constraint
      // has the old row deleted and the new one written in its place.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `sms_messages` (`id`,`address`,`body`,`timestamp`,`isIncoming`,`isRead`,`senderName`,`simSlot`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SmsEntity) {
        // Parameter positions must follow the column order in the INSERT text: 1 is id, 8 is
        // simSlot.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.address)
        statement.bindText(3, entity.body)
        statement.bindLong(4, entity.timestamp)
        // Booleans are written as the integers 1 and 0, because `getRequiredConverters` lists no
        // converters. The read paths turn any nonzero value back into true.
        val _tmp: Int = if (entity.isIncoming) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.isRead) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        // A null sender name is bound as SQL NULL so the read side's `isNull` check returns null
        // again rather than text.
        val _tmp_2: String? = entity.senderName
        if (_tmp_2 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_2)
        }
        // The Int slot is widened to Long for binding and narrowed back with `toInt()` when read.
        statement.bindLong(8, entity.simSlot.toLong())
      }
    }
    this.__insertAdapterOfSmsEntity_1 = object : EntityInsertAdapter<SmsEntity>() {
      // Same column list and binding as the replacing adapter. With OR IGNORE, a row that clashes
      // on a constraint is dropped and the stored row stays as it was.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `sms_messages` (`id`,`address`,`body`,`timestamp`,`isIncoming`,`isRead`,`senderName`,`simSlot`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Binding matches the replacing adapter position by position, so a column change must be
      // made in both.
      protected override fun bind(statement: SQLiteStatement, entity: SmsEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.address)
        statement.bindText(3, entity.body)
        statement.bindLong(4, entity.timestamp)
        val _tmp: Int = if (entity.isIncoming) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (entity.isRead) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        val _tmp_2: String? = entity.senderName
        if (_tmp_2 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_2)
        }
        statement.bindLong(8, entity.simSlot.toLong())
      }
    }
  }

  /**
   * Returns the id the insert adapter reports for the written row. An entity with id 0 gets its id
   * from the database, because position 1 becomes NULL.
   */
  public override suspend fun insertMessage(message: SmsEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSmsEntity.insertAndReturnId(_connection, message)
    _result
  }

  /**
   * The whole list is written inside one transaction, so every row commits together. An empty list
   * writes nothing.
   */
  public override suspend fun insertMessages(messages: List<SmsEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSmsEntity.insert(_connection, messages)
  }

  /**
   * Suits bulk imports where rows already present must keep their current values. Clashing rows
   * are skipped silently, and the other rows in the list are still written.
   */
  public override suspend fun insertMessagesIgnore(messages: List<SmsEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSmsEntity_1.insert(_connection, messages)
  }

  public override fun getAllMessages(): Flow<List<SmsEntity>> {
    // Newest first. Rows with equal timestamps fall back to descending id, so the order stays the
    // same between emissions.
    val _sql: String = "SELECT * FROM sms_messages ORDER BY timestamp DESC, id DESC"
    // Reruns the query each time `sms_messages` is invalidated and emits the whole table again,
    // not a diff.
    return createFlow(__db, false, arrayOf("sms_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run. A missing column throws before any
        // row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsIncoming: Int = getColumnIndexOrThrow(_stmt, "isIncoming")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
        val _result: MutableList<SmsEntity> = mutableListOf()
        // `step()` returns false once rows run out, so an empty table emits an empty list.
        while (_stmt.step()) {
          val _item: SmsEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsIncoming: Boolean
          val _tmp: Int
          // The stored integer is read as Long and narrowed. Any nonzero value, for example 2,
          // becomes true.
          _tmp = _stmt.getLong(_columnIndexOfIsIncoming).toInt()
          _tmpIsIncoming = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpSenderName: String?
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmpSenderName = null
          } else {
            _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          }
          val _tmpSimSlot: Int
          _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
          // Arguments are positional and must follow the `SmsEntity` constructor order.
          _item = SmsEntity(_tmpId,_tmpAddress,_tmpBody,_tmpTimestamp,_tmpIsIncoming,_tmpIsRead,_tmpSenderName,_tmpSimSlot)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even when a lookup or read throws, so the prepared statement is always closed.
        _stmt.close()
      }
    }
  }

  public override suspend fun getMessagesPage(offset: Int, limit: Int): List<SmsEntity> {
    // Uses the same newest-first order as `getAllMessages`, so pages line up with the flow's list.
    val _sql: String = "SELECT * FROM sms_messages ORDER BY timestamp DESC, id DESC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // LIMIT is bound to position 1 and OFFSET to position 2, the reverse of the parameter
        // order. For example, offset 40 and limit 20 return the 41st to 60th newest rows. In
        // SQLite a negative LIMIT removes the limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsIncoming: Int = getColumnIndexOrThrow(_stmt, "isIncoming")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
        val _result: MutableList<SmsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SmsEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsIncoming: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsIncoming).toInt()
          _tmpIsIncoming = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpSenderName: String?
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmpSenderName = null
          } else {
            _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          }
          val _tmpSimSlot: Int
          _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
          _item = SmsEntity(_tmpId,_tmpAddress,_tmpBody,_tmpTimestamp,_tmpIsIncoming,_tmpIsRead,_tmpSenderName,_tmpSimSlot)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countMessages(): Int {
    // SQLite returns exactly one row for COUNT(*), so the 0 fallback below applies only if
    // `step()` yields no row. The Long result is narrowed with `toInt()`.
    val _sql: String = "SELECT COUNT(*) FROM sms_messages"
    return performSuspending(__db, true, false) { _connection ->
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

  public override suspend fun countUnreadMessages(): Int {
    // Only incoming rows with `isRead` = 0 are counted, so outgoing rows never count here whatever
    // their `isRead` value.
    val _sql: String = "SELECT COUNT(*) FROM sms_messages WHERE isIncoming = 1 AND isRead = 0"
    return performSuspending(__db, true, false) { _connection ->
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

  public override suspend fun countDistinctMessageSenders(): Int {
    // Distinct exact strings are counted, so "+15551234567" and "5551234567" count as two senders.
    val _sql: String = "SELECT COUNT(DISTINCT address) FROM sms_messages"
    return performSuspending(__db, true, false) { _connection ->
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

  public override suspend fun getRecentMessageSenderNames(limit: Int): List<String> {
    // Skips NULL names and names that are empty after SQLite's `TRIM`, which strips spaces only.
    // There is no DISTINCT, so one name appears once per message. With limit 3 and the newest
    // names "Ann", "Ann", " ", "Bo", the result is ["Ann", "Ann", "Bo"].
    val _sql: String = "SELECT senderName FROM sms_messages WHERE senderName IS NOT NULL AND TRIM(senderName) != '' ORDER BY timestamp DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is `senderName`, the only selected column. The WHERE clause rules out NULL,
          // so `getText` is read without a null check.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Matches the address as given, its cleaned form, its last 10 digits, or any stored
  // address whose punctuation-free form ends with the last 10 digits.
  public override fun getMessagesForConversation(
    phone: String,
    cleanPhone: String,
    last10: String,
  ): Flow<List<SmsEntity>> {
    // The address is stripped of '+', space, '-', '(' and ')'. For phone "+1 (555) 123-4567",
    // cleanPhone "15551234567" and last10 "5551234567", a stored "555-123-4567" strips to
    // "5551234567" and matches the LIKE suffix test. The `length(?) >= 7` guard covers both the
    // suffix test and the stripped-equals-cleanPhone test. With a 5-character last10, only the
    // three exact matches apply. Results run oldest first.
    val _sql: String =
        "SELECT * FROM sms_messages WHERE address = ? OR address = ? OR address = ? OR (length(?) >= 7 AND (REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') LIKE '%' || ? OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') = ?)) ORDER BY timestamp ASC, id ASC"
    // Watches the same table as `getAllMessages`, so marking, deleting or inserting messages
    // re-emits the conversation.
    return createFlow(__db, false, arrayOf("sms_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The six placeholders are bound as phone, cleanPhone, last10, then last10 for the length
        // guard, last10 for the suffix test, and cleanPhone for the stripped equality. The bind
        // order must follow the order of `?` in the SQL.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, phone)
        _argIndex = 2
        _stmt.bindText(_argIndex, cleanPhone)
        _argIndex = 3
        _stmt.bindText(_argIndex, last10)
        _argIndex = 4
        _stmt.bindText(_argIndex, last10)
        _argIndex = 5
        _stmt.bindText(_argIndex, last10)
        _argIndex = 6
        _stmt.bindText(_argIndex, cleanPhone)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsIncoming: Int = getColumnIndexOrThrow(_stmt, "isIncoming")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
        val _result: MutableList<SmsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SmsEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsIncoming: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsIncoming).toInt()
          _tmpIsIncoming = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpSenderName: String?
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmpSenderName = null
          } else {
            _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          }
          val _tmpSimSlot: Int
          _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
          _item = SmsEntity(_tmpId,_tmpAddress,_tmpBody,_tmpTimestamp,_tmpIsIncoming,_tmpIsRead,_tmpSenderName,_tmpSimSlot)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getOutgoingMessagesBetween(from: Long, to: Long): List<SmsEntity> {
    // BETWEEN includes both ends, so a row at exactly `from` or `to` is returned. If `from` is
    // greater than `to`, nothing is returned. There is no ORDER BY, so row order is not fixed.
    val _sql: String = "SELECT * FROM sms_messages WHERE isIncoming = 0 AND timestamp BETWEEN ? AND ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // `from` goes to position 1 and `to` to position 2, matching the lower and upper bounds of
        // BETWEEN.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsIncoming: Int = getColumnIndexOrThrow(_stmt, "isIncoming")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
        val _result: MutableList<SmsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SmsEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpIsIncoming: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsIncoming).toInt()
          _tmpIsIncoming = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpSenderName: String?
          if (_stmt.isNull(_columnIndexOfSenderName)) {
            _tmpSenderName = null
          } else {
            _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          }
          val _tmpSimSlot: Int
          _tmpSimSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt()
          _item = SmsEntity(_tmpId,_tmpAddress,_tmpBody,_tmpTimestamp,_tmpIsIncoming,_tmpIsRead,_tmpSenderName,_tmpSimSlot)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markConversationAsRead(
    phone: String,
    cleanPhone: String,
    last10: String,
  ): Unit {
    // Uses the same six-placeholder address match as `getMessagesForConversation`, so the same
    // rows are marked. Outgoing rows are set to read as well as incoming ones.
    val _sql: String =
        "UPDATE sms_messages SET isRead = 1 WHERE address = ? OR address = ? OR address = ? OR (length(?) >= 7 AND (REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') LIKE '%' || ? OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') = ?))"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind order is identical to the conversation query and must stay in step with it if the
        // WHERE clause changes.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, phone)
        _argIndex = 2
        _stmt.bindText(_argIndex, cleanPhone)
        _argIndex = 3
        _stmt.bindText(_argIndex, last10)
        _argIndex = 4
        _stmt.bindText(_argIndex, last10)
        _argIndex = 5
        _stmt.bindText(_argIndex, last10)
        _argIndex = 6
        _stmt.bindText(_argIndex, cleanPhone)
        // One `step()` runs the whole UPDATE. Because this runs in a write transaction on
        // `sms_messages`, it invalidates the table and the flows re-emit, which
        // `countUnreadMessages` callers then reflect.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMessage(id: Long): Unit {
    // Removes at most the row with that id. An id that does not exist changes nothing and raises
    // no error.
    val _sql: String = "DELETE FROM sms_messages WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteConversation(
    phone: String,
    cleanPhone: String,
    last10: String,
  ): Unit {
    // Deletes exactly the rows `getMessagesForConversation` would return for the same three
    // arguments, incoming and outgoing alike.
    val _sql: String =
        "DELETE FROM sms_messages WHERE address = ? OR address = ? OR address = ? OR (length(?) >= 7 AND (REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') LIKE '%' || ? OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') = ?))"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, phone)
        _argIndex = 2
        _stmt.bindText(_argIndex, cleanPhone)
        _argIndex = 3
        _stmt.bindText(_argIndex, last10)
        _argIndex = 4
        _stmt.bindText(_argIndex, last10)
        _argIndex = 5
        _stmt.bindText(_argIndex, last10)
        _argIndex = 6
        _stmt.bindText(_argIndex, cleanPhone)
        // A single `step()` executes the DELETE for all matching rows inside the surrounding
        // transaction.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAllMessages(): Unit {
    // No WHERE clause, so every row goes. Open flows then emit empty lists.
    val _sql: String = "DELETE FROM sms_messages"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column is a plain integer or text type, and booleans are converted by
     * hand in the bind and read code above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
