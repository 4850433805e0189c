/*
 * Implements WhatsAppCallDao on a RoomDatabase, in the form Room 2.7 generates. Calls are written
 * through one INSERT OR REPLACE adapter that returns the row id; getAllCalls is a Flow from
 * createFlow that runs again whenever whatsapp_calls changes, and every other query runs once
 * through performSuspending. A named parameter that appears several times in a query is bound once
 * per appearance, in the order the placeholders stand. Every statement is closed in a finally
 * block.
 */
package com.example.`data`.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.`data`.model.WhatsAppCallEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WhatsAppCallDao_Impl(
  __db: RoomDatabase,
) : WhatsAppCallDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWhatsAppCallEntity: EntityInsertAdapter<WhatsAppCallEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWhatsAppCallEntity = object : EntityInsertAdapter<WhatsAppCallEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `whatsapp_calls` (`id`,`callerName`,`phone`,`callType`,`isVideo`,`durationSeconds`,`timestamp`,`isSynced`,`channel`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WhatsAppCallEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.callerName)
        statement.bindText(3, entity.phone)
        statement.bindText(4, entity.callType)
        val _tmp: Int = if (entity.isVideo) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.durationSeconds.toLong())
        statement.bindLong(7, entity.timestamp)
        val _tmp_1: Int = if (entity.isSynced) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindText(9, entity.channel)
      }
    }
  }

  public override suspend fun insert(call: WhatsAppCallEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWhatsAppCallEntity.insertAndReturnId(_connection, call)
    _result
  }

  public override fun getAllCalls(): Flow<List<WhatsAppCallEntity>> {
    val _sql: String = "SELECT * FROM whatsapp_calls ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("whatsapp_calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readCalls(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecentCalls(limit: Int): List<WhatsAppCallEntity> =
      __query("SELECT * FROM whatsapp_calls ORDER BY timestamp DESC LIMIT ?") { _stmt ->
    _stmt.bindLong(1, limit.toLong())
  }

  public override suspend fun getCallById(id: Long): WhatsAppCallEntity? =
      __query("SELECT * FROM whatsapp_calls WHERE id = ?") { _stmt ->
    _stmt.bindLong(1, id)
  }.firstOrNull()

  public override suspend fun getCallsInWindow(
    sinceMillis: Long,
    untilMillis: Long,
    limit: Int,
  ): List<WhatsAppCallEntity> =
      __query("SELECT * FROM whatsapp_calls WHERE timestamp BETWEEN ? AND ? ORDER BY timestamp DESC LIMIT ?") { _stmt ->
    _stmt.bindLong(1, sinceMillis)
    _stmt.bindLong(2, untilMillis)
    _stmt.bindLong(3, limit.toLong())
  }

  public override suspend fun getCallsOfChannelInWindow(
    channel: String,
    sinceMillis: Long,
    untilMillis: Long,
    limit: Int,
  ): List<WhatsAppCallEntity> =
      __query("SELECT * FROM whatsapp_calls WHERE channel = ? AND timestamp BETWEEN ? AND ? ORDER BY timestamp DESC LIMIT ?") { _stmt ->
    _stmt.bindText(1, channel)
    _stmt.bindLong(2, sinceMillis)
    _stmt.bindLong(3, untilMillis)
    _stmt.bindLong(4, limit.toLong())
  }

  public override suspend fun countByChannelInWindow(
    channel: String,
    sinceMillis: Long,
    untilMillis: Long,
  ): Int {
    val _sql: String = "SELECT COUNT(*) FROM whatsapp_calls WHERE channel = ? AND timestamp BETWEEN ? AND ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, channel)
        _stmt.bindLong(2, sinceMillis)
        _stmt.bindLong(3, untilMillis)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUnsyncedCalls(): List<WhatsAppCallEntity> =
      __query("SELECT * FROM whatsapp_calls WHERE isSynced = 0")

  public override suspend fun markAsSynced(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE whatsapp_calls SET isSynced = 1 WHERE id IN (")
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    __write(_stringBuilder.toString()) { _stmt ->
      var _argIndex: Int = 1
      for (_item: Long in ids) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
    }
  }

  public override suspend fun markCallAsMissed(id: Long) {
    __write("UPDATE whatsapp_calls SET callType = 'MISSED' WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, id)
    }
  }

  public override suspend fun updateCallDuration(
    id: Long,
    duration: Int,
    callType: String,
  ) {
    __write("UPDATE whatsapp_calls SET durationSeconds = ?, callType = ? WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, duration.toLong())
      _stmt.bindText(2, callType)
      _stmt.bindLong(3, id)
    }
  }

  public override suspend fun findRecentCall(name: String, time: Long): WhatsAppCallEntity? =
      __query("SELECT * FROM whatsapp_calls WHERE callerName = ? AND ABS(timestamp - ?) < 7200000 LIMIT 1") { _stmt ->
    _stmt.bindText(1, name)
    _stmt.bindLong(2, time)
  }.firstOrNull()

  public override suspend fun findCallForNotice(
    name: String,
    phone: String?,
    channel: String,
    postTime: Long,
    windowMillis: Long,
  ): WhatsAppCallEntity? = __query("""
        SELECT * FROM whatsapp_calls
        WHERE callerName = ? AND channel = ?
          AND timestamp BETWEEN ? - ? AND ? + 60000
        ORDER BY timestamp DESC LIMIT 1
    """) { _stmt ->
    _stmt.bindText(1, name)
    _stmt.bindText(2, channel)
    _stmt.bindLong(3, postTime)
    _stmt.bindLong(4, windowMillis)
    _stmt.bindLong(5, postTime)
  }.firstOrNull()

  public override suspend fun findUnansweredIncomingCall(
    name: String,
    phone: String?,
    channel: String,
    time: Long,
    windowMillis: Long,
  ): WhatsAppCallEntity? = __query("""
        SELECT * FROM whatsapp_calls
        WHERE callerName = ? AND channel = ? AND callType = 'INCOMING'
          AND timestamp BETWEEN ? - ? AND ?
          AND NOT EXISTS(
              SELECT 1 FROM whatsapp_calls a
              WHERE a.callerName = ? AND a.channel = ? AND a.callType = 'ANSWERED'
                AND a.timestamp >= whatsapp_calls.timestamp - 86400000
                AND a.timestamp + MAX(0, a.durationSeconds) * 1000 <= ?
          )
          AND NOT EXISTS(
              SELECT 1 FROM whatsapp_calls b
              WHERE b.callerName = ? AND b.channel = ? AND b.callType IS NOT NULL
                AND b.timestamp <= whatsapp_calls.timestamp - 10000
                AND whatsapp_calls.timestamp <= b.timestamp + MAX(0, b.durationSeconds) * 1000 + 30000
          )
        ORDER BY timestamp DESC LIMIT 1
    """) { _stmt ->
    _stmt.bindText(1, name)
    _stmt.bindText(2, channel)
    _stmt.bindLong(3, time)
    _stmt.bindLong(4, windowMillis)
    _stmt.bindLong(5, time)
    _stmt.bindText(6, name)
    _stmt.bindText(7, channel)
    _stmt.bindLong(8, time)
    _stmt.bindText(9, name)
    _stmt.bindText(10, channel)
  }.firstOrNull()

  public override suspend fun findRecentCallInChannel(
    name: String,
    phone: String,
    channel: String,
    time: Long,
    windowMillis: Long,
  ): WhatsAppCallEntity? = __query("""
        SELECT * FROM whatsapp_calls
        WHERE callerName = ? AND channel = ?
          AND timestamp BETWEEN ? - 30000 AND ? + 5000
        ORDER BY timestamp ASC LIMIT 15
    """) { _stmt ->
    _stmt.bindText(1, name)
    _stmt.bindText(2, channel)
    _stmt.bindLong(3, time)
    _stmt.bindLong(4, time)
  }.firstOrNull()

  public override suspend fun cleanWABusinessSuffixes() {
    __write("UPDATE whatsapp_calls SET callerName = TRIM(REPLACE(callerName, '(WA Business)', '')) WHERE callerName LIKE '%(WA Business)%'")
  }

  public override suspend fun deleteOldCalls(cutoffTime: Long) {
    __write("DELETE FROM whatsapp_calls WHERE timestamp < ?") { _stmt ->
      _stmt.bindLong(1, cutoffTime)
    }
  }

  public override suspend fun clearAllCalls() {
    __write("DELETE FROM whatsapp_calls")
  }

  /** Runs one read once, read-only, and maps every row it returns. */
  private suspend fun __query(_sql: String, _bind: (SQLiteStatement) -> Unit = {}): List<WhatsAppCallEntity> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _bind(_stmt)
      __readCalls(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /** Runs one write statement inside a write transaction. */
  private suspend fun __write(_sql: String, _bind: (SQLiteStatement) -> Unit = {}) {
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _bind(_stmt)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readCalls(_stmt: SQLiteStatement): List<WhatsAppCallEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfCallerName: Int = getColumnIndexOrThrow(_stmt, "callerName")
    val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
    val _columnIndexOfCallType: Int = getColumnIndexOrThrow(_stmt, "callType")
    val _columnIndexOfIsVideo: Int = getColumnIndexOrThrow(_stmt, "isVideo")
    val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfIsSynced: Int = getColumnIndexOrThrow(_stmt, "isSynced")
    val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
    val _result: MutableList<WhatsAppCallEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(WhatsAppCallEntity(_stmt.getLong(_columnIndexOfId),_stmt.getText(_columnIndexOfCallerName),_stmt.getText(_columnIndexOfPhone),_stmt.getText(_columnIndexOfCallType),_stmt.getLong(_columnIndexOfIsVideo).toInt() != 0,_stmt.getLong(_columnIndexOfDurationSeconds).toInt(),_stmt.getLong(_columnIndexOfTimestamp),_stmt.getLong(_columnIndexOfIsSynced).toInt() != 0,_stmt.getText(_columnIndexOfChannel)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
