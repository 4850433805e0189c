/*
 * Stores and reads WhatsApp business messages in the whatsapp_business_messages table through
 * Room's connection API, implementing WhatsAppBusinessDao. One insert adapter, built once in init,
 * writes entities with INSERT OR REPLACE. Three query methods return Flows that Room re-runs
 * whenever that table changes, and each maps every row back into a WhatsAppBusinessMessageEntity.
 * Direction and status enums cross the database boundary as strings through one shared
 * WhoCallerConverters instance, used both when binding and when reading. All writes go through
 * performSuspending on a writable connection inside a transaction, and every prepared statement is
 * closed in a finally block.
 */
package com.example.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.db.WhoCallerConverters
import com.example.data.model.BusinessMessageDirection
import com.example.data.model.BusinessMessageStatus
import com.example.data.model.WhatsAppBusinessMessageEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "ConvertToStringTemplate", "RedundantVisibilityModifier", "LocalVariableName", "REDUNDANT_PROJECTION", "DEPRECATION")
public class WhatsAppBusinessDao_Impl(
  __db: RoomDatabase,
) : WhatsAppBusinessDao {
  private val __db: RoomDatabase

  /**
   * One converter instance is shared by the insert adapter and by the three row readers, so an
   * enum written as a string here is read back through the same mapping.
   */
  private val __whoCallerConverters: WhoCallerConverters = WhoCallerConverters()

  /**
   * Holds the INSERT OR REPLACE adapter that both insertMessage and insertMessages reuse; it is
   * assigned once in init.
   */
  private val __insertAdapterOfWhatsAppBusinessMessageEntity:
      EntityInsertAdapter<WhatsAppBusinessMessageEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfWhatsAppBusinessMessageEntity = object :
        EntityInsertAdapter<WhatsAppBusinessMessageEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so an entity still holding id 0 is not stored
      // under the key 0. Any other id is written as given, and a row that clashes with it on a
      // unique key is deleted and replaced by the new one.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `whatsapp_business_messages` (`id`,`wamid`,`phoneNumber`,`contactName`,`messageBody`,`direction`,`status`,`timestamp`,`templateName`,`mediaUrl`,`channel`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Parameter numbers follow the column list in createQuery one to one: 1 is id, 6 is
      // direction, 7 is status, 8 is timestamp and 11 is channel. Adding or reordering a column
      // means changing both places together.
      protected override fun bind(statement: SQLiteStatement, entity: WhatsAppBusinessMessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.wamid)
        statement.bindText(3, entity.phoneNumber)
        statement.bindText(4, entity.contactName)
        statement.bindText(5, entity.messageBody)
        // The converter may return null for a direction, and that case binds SQL NULL instead of
        // passing null to bindText; status uses the same pattern for parameter 7.
        val _tmp: String? = this@WhatsAppBusinessDao_Impl.__whoCallerConverters.fromMessageDirection(entity.direction)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp)
        }
        val _tmp_1: String? = this@WhatsAppBusinessDao_Impl.__whoCallerConverters.fromMessageStatus(entity.status)
        if (_tmp_1 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_1)
        }
        statement.bindLong(8, entity.timestamp)
        statement.bindText(9, entity.templateName)
        statement.bindText(10, entity.mediaUrl)
        statement.bindText(11, entity.channel)
      }
    }
  }

  /**
   * Runs in a write transaction and returns the row id that SQLite reports for the inserted or
   * replacing row.
   */
  public override suspend fun insertMessage(message: WhatsAppBusinessMessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWhatsAppBusinessMessageEntity.insertAndReturnId(_connection, message)
  }

  /**
   * The whole list is inserted in one transaction, so a failure on any entity rolls back the
   * others; an empty list writes nothing.
   */
  public override suspend fun insertMessages(messages: List<WhatsAppBusinessMessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWhatsAppBusinessMessageEntity.insert(_connection, messages)
  }

  /**
   * Emits every message with the newest timestamp first, and emits again each time the
   * whatsapp_business_messages table changes; the read runs without an explicit transaction.
   */
  public override fun getAllMessages(): Flow<List<WhatsAppBusinessMessageEntity>> {
    val _sql: String = "SELECT * FROM whatsapp_business_messages ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("whatsapp_business_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name on every run rather than assumed from SELECT *,
        // and a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWamid: Int = getColumnIndexOrThrow(_stmt, "wamid")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfMessageBody: Int = getColumnIndexOrThrow(_stmt, "messageBody")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfTemplateName: Int = getColumnIndexOrThrow(_stmt, "templateName")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        // Rows are collected in cursor order, so the list keeps the query's ORDER BY; when there
        // are no rows, the Flow emits an empty list.
        val _result: MutableList<WhatsAppBusinessMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WhatsAppBusinessMessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWamid: String
          _tmpWamid = _stmt.getText(_columnIndexOfWamid)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpMessageBody: String
          _tmpMessageBody = _stmt.getText(_columnIndexOfMessageBody)
          val _tmpDirection: BusinessMessageDirection
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDirection)
          }
          // When the converter gives null, error() throws IllegalStateException, and the whole
          // query run fails rather than skipping that row.
          val _tmp_1: BusinessMessageDirection? =
              __whoCallerConverters.toMessageDirection(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.BusinessMessageDirection', but it was NULL.")
          } else {
            _tmpDirection = _tmp_1
          }
          val _tmpStatus: BusinessMessageStatus
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          }
          // Status follows the same rule as direction: a null from the converter aborts the run
          // with IllegalStateException.
          val _tmp_3: BusinessMessageStatus? = __whoCallerConverters.toMessageStatus(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.BusinessMessageStatus', but it was NULL.")
          } else {
            _tmpStatus = _tmp_3
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpTemplateName: String
          _tmpTemplateName = _stmt.getText(_columnIndexOfTemplateName)
          val _tmpMediaUrl: String
          _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          // The constructor is called positionally, so this argument order must match the
          // parameter order of WhatsAppBusinessMessageEntity. The same mapping is repeated in the
          // two other readers and must change along with it.
          _item = WhatsAppBusinessMessageEntity(_tmpId,_tmpWamid,_tmpPhoneNumber,_tmpContactName,_tmpMessageBody,_tmpDirection,_tmpStatus,_tmpTimestamp,_tmpTemplateName,_tmpMediaUrl,_tmpChannel)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a converter check
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits one contact's messages oldest first. phoneNumber is matched exactly as stored, so the
   * same number written in different formats falls into separate result sets.
   */
  public override fun getMessagesForContact(phoneNumber: String): Flow<List<WhatsAppBusinessMessageEntity>> {
    val _sql: String = "SELECT * FROM whatsapp_business_messages WHERE phoneNumber = ? ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("whatsapp_business_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder takes the phone number at index 1, because SQLite parameter
        // indices start at 1.
        _stmt.bindText(_argIndex, phoneNumber)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWamid: Int = getColumnIndexOrThrow(_stmt, "wamid")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfMessageBody: Int = getColumnIndexOrThrow(_stmt, "messageBody")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfTemplateName: Int = getColumnIndexOrThrow(_stmt, "templateName")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _result: MutableList<WhatsAppBusinessMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WhatsAppBusinessMessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWamid: String
          _tmpWamid = _stmt.getText(_columnIndexOfWamid)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpMessageBody: String
          _tmpMessageBody = _stmt.getText(_columnIndexOfMessageBody)
          val _tmpDirection: BusinessMessageDirection
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDirection)
          }
          val _tmp_1: BusinessMessageDirection? =
              __whoCallerConverters.toMessageDirection(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.BusinessMessageDirection', but it was NULL.")
          } else {
            _tmpDirection = _tmp_1
          }
          val _tmpStatus: BusinessMessageStatus
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmp_3: BusinessMessageStatus? = __whoCallerConverters.toMessageStatus(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.BusinessMessageStatus', but it was NULL.")
          } else {
            _tmpStatus = _tmp_3
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpTemplateName: String
          _tmpTemplateName = _stmt.getText(_columnIndexOfTemplateName)
          val _tmpMediaUrl: String
          _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          _item = WhatsAppBusinessMessageEntity(_tmpId,_tmpWamid,_tmpPhoneNumber,_tmpContactName,_tmpMessageBody,_tmpDirection,_tmpStatus,_tmpTimestamp,_tmpTemplateName,_tmpMediaUrl,_tmpChannel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits one row per phoneNumber, the row with the largest id in that group, then orders those
   * rows newest timestamp first. The pick goes by id, not by timestamp: if a contact has id 3 at
   * timestamp 500 and id 7 at timestamp 200, the row with id 7 is the one shown.
   */
  public override fun getRecentConversations(): Flow<List<WhatsAppBusinessMessageEntity>> {
    val _sql: String = "\n        SELECT * FROM whatsapp_business_messages \n        WHERE id IN (\n            SELECT MAX(id) FROM whatsapp_business_messages GROUP BY phoneNumber\n        ) \n        ORDER BY timestamp DESC\n    "
    return createFlow(__db, false, arrayOf("whatsapp_business_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWamid: Int = getColumnIndexOrThrow(_stmt, "wamid")
        val _columnIndexOfPhoneNumber: Int = getColumnIndexOrThrow(_stmt, "phoneNumber")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfMessageBody: Int = getColumnIndexOrThrow(_stmt, "messageBody")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfTemplateName: Int = getColumnIndexOrThrow(_stmt, "templateName")
        val _columnIndexOfMediaUrl: Int = getColumnIndexOrThrow(_stmt, "mediaUrl")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _result: MutableList<WhatsAppBusinessMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WhatsAppBusinessMessageEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWamid: String
          _tmpWamid = _stmt.getText(_columnIndexOfWamid)
          val _tmpPhoneNumber: String
          _tmpPhoneNumber = _stmt.getText(_columnIndexOfPhoneNumber)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpMessageBody: String
          _tmpMessageBody = _stmt.getText(_columnIndexOfMessageBody)
          val _tmpDirection: BusinessMessageDirection
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDirection)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDirection)
          }
          val _tmp_1: BusinessMessageDirection? =
              __whoCallerConverters.toMessageDirection(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.BusinessMessageDirection', but it was NULL.")
          } else {
            _tmpDirection = _tmp_1
          }
          val _tmpStatus: BusinessMessageStatus
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          }
          val _tmp_3: BusinessMessageStatus? = __whoCallerConverters.toMessageStatus(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.BusinessMessageStatus', but it was NULL.")
          } else {
            _tmpStatus = _tmp_3
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpTemplateName: String
          _tmpTemplateName = _stmt.getText(_columnIndexOfTemplateName)
          val _tmpMediaUrl: String
          _tmpMediaUrl = _stmt.getText(_columnIndexOfMediaUrl)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          _item = WhatsAppBusinessMessageEntity(_tmpId,_tmpWamid,_tmpPhoneNumber,_tmpContactName,_tmpMessageBody,_tmpDirection,_tmpStatus,_tmpTimestamp,_tmpTemplateName,_tmpMediaUrl,_tmpChannel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the status on every row carrying this wamid; when no row matches, nothing changes and no
   * error is raised. Status binds at index 1 and wamid at index 2, matching the order of the
   * placeholders in SET and WHERE.
   */
  public override suspend fun updateMessageStatus(wamid: String, status: BusinessMessageStatus): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE whatsapp_business_messages SET status = ? WHERE wamid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // A null from the converter is bound as SQL NULL in the status column.
      val _tmp: String? = __whoCallerConverters.fromMessageStatus(status)
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, _tmp)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, wamid)
      // step() executes the update once; its return value is not needed because an UPDATE yields
      // no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every message stored under this phoneNumber, whatever its direction; the reader Flows
   * then re-emit because the table changed.
   */
  public override suspend fun deleteConversation(phoneNumber: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM whatsapp_business_messages WHERE phoneNumber = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, phoneNumber)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the row whose id matches; an unknown id leaves the table unchanged.
   */
  public override suspend fun deleteMessageById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM whatsapp_business_messages WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the table without dropping it, so the schema stays and the reader Flows re-emit empty
   * lists.
   */
  public override suspend fun clearAllMessages(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM whatsapp_business_messages"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns no converter classes, which matches WhoCallerConverters being created directly in
     * this class rather than supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
