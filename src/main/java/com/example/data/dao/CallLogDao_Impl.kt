/*
 * Implements CallLogDao on a RoomDatabase, in the form Room 2.7 generates: one insert adapter
 * (INSERT OR REPLACE) for call rows, suspending reads and writes through performSuspending, and
 * Flows through createFlow that run again whenever call_logs changes. Every statement is closed in
 * a finally block. Per-phone writes receive the list of stored spellings and expand it into one
 * placeholder per spelling. Rows map back to CallLogEntity through one converter, and the call
 * type goes through WhoCallerConverters in both directions. The paging source reads pages with
 * LIMIT and OFFSET and invalidates itself when call_logs changes.
 */
package com.example.`data`.dao

import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room.EntityInsertAdapter
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.`data`.db.WhoCallerConverters
import com.example.`data`.model.CallLogEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CallLogDao_Impl(
  __db: RoomDatabase,
) : CallLogDao {
  private val __db: RoomDatabase

  /**
   * INSERT OR REPLACE: a row that clashes on the unique phone, timestamp and callType index is
   * deleted and written again from the entity.
   */
  private val __insertAdapterOfCallLogEntity: EntityInsertAdapter<CallLogEntity>

  private val __whoCallerConverters: WhoCallerConverters = WhoCallerConverters()
  init {
    this.__db = __db
    this.__insertAdapterOfCallLogEntity = object : EntityInsertAdapter<CallLogEntity>() {
      // nullif(?, 0) lets SQLite choose the id for an entity whose id is 0.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `call_logs` (`id`,`phone`,`callerName`,`callType`,`timestamp`,`durationSeconds`,`isSpam`,`spamCategory`,`location`,`tag`,`simSlot`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CallLogEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.phone)
        statement.bindText(3, entity.callerName)
        val _tmp: String? = __whoCallerConverters.fromCallType(entity.callType)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp)
        }
        statement.bindLong(5, entity.timestamp)
        statement.bindLong(6, entity.durationSeconds.toLong())
        val _tmp_1: Int = if (entity.isSpam) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        val _tmpSpamCategory: String? = entity.spamCategory
        if (_tmpSpamCategory == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSpamCategory)
        }
        statement.bindText(9, entity.location)
        statement.bindText(10, entity.tag)
        statement.bindLong(11, entity.simSlot.toLong())
      }
    }
  }

  public override suspend fun insertCallLogRow(callLog: CallLogEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallLogEntity.insert(_connection, callLog)
  }

  public override suspend fun insertCallLogRows(callLogs: List<CallLogEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallLogEntity.insert(_connection, callLogs)
  }

  public override suspend fun deleteCallLog(id: Long) {
    val _sql: String = "DELETE FROM call_logs WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateCallerNameBySpellings(spellings: List<String>, name: String) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE call_logs SET callerName = ? WHERE phone IN (")
    appendPlaceholders(_stringBuilder, spellings.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        var _argIndex: Int = 2
        for (_item: String in spellings) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateCallLogTagBySpellings(spellings: List<String>, tag: String) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE call_logs SET tag = ? WHERE phone IN (")
    appendPlaceholders(_stringBuilder, spellings.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, tag)
        var _argIndex: Int = 2
        for (_item: String in spellings) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unmarkSpamBySpellings(spellings: List<String>) {
    __runForSpellings("UPDATE call_logs SET isSpam = 0, spamCategory = '', tag = CASE WHEN UPPER(tag) = 'UNKNOWN' THEN tag ELSE '' END WHERE phone IN (", spellings, ")")
  }

  public override suspend fun markSpamBySpellings(spellings: List<String>, category: String) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE call_logs SET isSpam = 1, tag = 'SPAM', spamCategory = ? WHERE phone IN (")
    appendPlaceholders(_stringBuilder, spellings.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, category)
        var _argIndex: Int = 2
        for (_item: String in spellings) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unblockCallLogsBySpellings(spellings: List<String>) {
    __runForSpellings("UPDATE call_logs SET tag = '' WHERE phone IN (", spellings, ") AND tag = 'BLOCKED'")
  }

  public override suspend fun clearSpamTagOnCallLogsBySpellings(spellings: List<String>) {
    __runForSpellings("UPDATE call_logs SET tag = '' WHERE phone IN (", spellings, ") AND tag = 'SPAM'")
  }

  public override suspend fun deleteCallLogsBySpellings(spellings: List<String>) {
    __runForSpellings("DELETE FROM call_logs WHERE phone IN (", spellings, ") AND tag = 'BLOCKED' AND callType != 'BLOCKED'")
  }

  public override suspend fun deleteAllCallLogsBySpellings(spellings: List<String>) {
    __runForSpellings("DELETE FROM call_logs WHERE phone IN (", spellings, ")")
  }

  public override suspend fun deleteCallLogsByIds(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM call_logs WHERE id IN (")
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearCallLogs() {
    __runWrite("DELETE FROM call_logs")
  }

  public override suspend fun getCallLogCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM call_logs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLatestCallLogTimestamp(): Long? {
    val _sql: String = "SELECT MAX(timestamp) FROM call_logs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        // MAX over an empty table gives one row holding NULL.
        if (_stmt.step() && !_stmt.isNull(0)) {
          _result = _stmt.getLong(0)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCallLogCountSince(sinceTimestamp: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM call_logs WHERE timestamp >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, sinceTimestamp)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun hasRecentOutgoingCallBySpellings(spellings: List<String>, sinceTimestamp: Long): Boolean {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT EXISTS(SELECT 1 FROM call_logs WHERE phone IN (")
    val _inputSize: Int = spellings.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND callType = 'OUTGOING' AND durationSeconds > 0 AND timestamp >= ? LIMIT 1)")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in spellings) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.bindLong(1 + _inputSize, sinceTimestamp)
        _stmt.step() && _stmt.getLong(0).toInt() != 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun hasAnyRecentOutgoingCall(sinceTimestamp: Long): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM call_logs WHERE callType = 'OUTGOING' AND durationSeconds > 0 AND timestamp >= ? LIMIT 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, sinceTimestamp)
        _stmt.step() && _stmt.getLong(0).toInt() != 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCallLogsPage(limit: Int, offset: Int): List<CallLogEntity> {
    val _sql: String = "SELECT * FROM call_logs ORDER BY timestamp DESC, id DESC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, limit.toLong())
        _stmt.bindLong(2, offset.toLong())
        __readCallLogs(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCallLogsForPhonesBetween(
    phones: List<String>,
    fromTimestamp: Long,
    toTimestamp: Long,
  ): List<CallLogEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM call_logs WHERE phone IN (")
    val _inputSize: Int = phones.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND timestamp BETWEEN ? AND ?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in phones) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.bindLong(1 + _inputSize, fromTimestamp)
        _stmt.bindLong(2 + _inputSize, toTimestamp)
        __readCallLogs(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through the whole log newest first, keyed by row offset. The first load registers an
   * observer on call_logs, and any write to the table invalidates the source so the Pager builds a
   * fresh one.
   */
  public override fun getCallLogsPaging(): PagingSource<Int, CallLogEntity> = object : PagingSource<Int, CallLogEntity>() {
    private val _observer: InvalidationTracker.Observer = object : InvalidationTracker.Observer(arrayOf("call_logs")) {
      public override fun onInvalidated(tables: Set<String>) {
        invalidate()
      }
    }

    private var _registered: Boolean = false

    init {
      registerInvalidatedCallback { __db.invalidationTracker.removeObserver(_observer) }
    }

    public override suspend fun load(params: PagingSource.LoadParams<Int>): PagingSource.LoadResult<Int, CallLogEntity> {
      if (!_registered) {
        _registered = true
        __db.invalidationTracker.addWeakObserver(_observer)
      }
      val _key: Int = params.key ?: 0
      val _isPrepend: Boolean = params is PagingSource.LoadParams.Prepend
      val _limit: Int = if (_isPrepend) minOf(_key, params.loadSize) else params.loadSize
      val _offset: Int = if (_isPrepend) maxOf(0, _key - params.loadSize) else _key
      val _rows: List<CallLogEntity> = getCallLogsPage(_limit, _offset)
      return PagingSource.LoadResult.Page(
        data = _rows,
        prevKey = if (_offset <= 0) null else _offset,
        nextKey = if (_rows.size < _limit) null else _offset + _rows.size,
      )
    }

    public override fun getRefreshKey(state: PagingState<Int, CallLogEntity>): Int? =
        state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }
  }

  public override fun getAllCallLogs(): Flow<List<CallLogEntity>> =
      __observeCallLogs("SELECT * FROM call_logs ORDER BY timestamp DESC, id DESC LIMIT 500")

  public override suspend fun getAllCallLogsList(): List<CallLogEntity> {
    val _sql: String = "SELECT * FROM call_logs ORDER BY timestamp DESC, id DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readCallLogs(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getCallLogsByType(type: String): Flow<List<CallLogEntity>> =
      __observeCallLogs("SELECT * FROM call_logs WHERE callType = ? ORDER BY timestamp DESC, id DESC") { _stmt ->
    _stmt.bindText(1, type)
  }

  public override fun getRecentCallLogsFlow(limit: Int): Flow<List<CallLogEntity>> =
      __observeCallLogs("SELECT * FROM call_logs ORDER BY timestamp DESC, id DESC LIMIT ?") { _stmt ->
    _stmt.bindLong(1, limit.toLong())
  }

  public override suspend fun getRecentCallLogs(limit: Int): List<CallLogEntity> {
    val _sql: String = "SELECT * FROM call_logs ORDER BY timestamp DESC, id DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, limit.toLong())
        __readCallLogs(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getSpamFlaggedCalls(limit: Int): Flow<List<CallLogEntity>> =
      __observeCallLogs("SELECT * FROM call_logs WHERE UPPER(tag) != 'UNKNOWN' AND tag != '' ORDER BY timestamp DESC, id DESC LIMIT ?") { _stmt ->
    _stmt.bindLong(1, limit.toLong())
  }

  public override fun getBlockedCalls(limit: Int): Flow<List<CallLogEntity>> =
      __observeCallLogs("SELECT * FROM call_logs WHERE tag = 'BLOCKED' ORDER BY timestamp DESC, id DESC LIMIT ?") { _stmt ->
    _stmt.bindLong(1, limit.toLong())
  }

  public override fun getCallLogsByExactTag(tag: String, limit: Int): Flow<List<CallLogEntity>> =
      __observeCallLogs("SELECT * FROM call_logs WHERE tag = ? ORDER BY timestamp DESC, id DESC LIMIT ?") { _stmt ->
    _stmt.bindText(1, tag)
    _stmt.bindLong(2, limit.toLong())
  }

  public override fun getMissedCalls(): Flow<List<CallLogEntity>> =
      __observeCallLogs("SELECT * FROM call_logs WHERE callType IN ('MISSED','VOICEMAIL','BLOCKED') ORDER BY timestamp DESC, id DESC")

  public override fun getIncomingCalls(): Flow<List<CallLogEntity>> =
      __observeCallLogs("SELECT * FROM call_logs WHERE callType = 'INCOMING' ORDER BY timestamp DESC, id DESC")

  public override fun getOutgoingCalls(): Flow<List<CallLogEntity>> =
      __observeCallLogs("SELECT * FROM call_logs WHERE callType = 'OUTGOING' ORDER BY timestamp DESC, id DESC")

  public override suspend fun getCallLogByPhoneAndTimestamp(phone: String, timestamp: Long): CallLogEntity? {
    val _sql: String = "SELECT * FROM call_logs WHERE phone = ? AND timestamp = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, phone)
        _stmt.bindLong(2, timestamp)
        if (_stmt.step()) __entityStatementConverter_comExampleDataModelCallLogEntity(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun purgeVerifiedUserPlaceholders() {
    __runWrite("""
        DELETE FROM call_logs
        WHERE (callerName = 'Unknown' OR callerName = '')
          AND id IN (
              SELECT cl.id FROM call_logs cl
              INNER JOIN verified_senders vs
                ON (
                    CASE WHEN length(cl.phone) >= 10
                        THEN substr(replace(replace(replace(replace(replace(cl.phone,' ',''),'-',''),'+',''),'(',''),')',''),-10,10)
                        ELSE '' END
                  ) = vs.last10
                AND length(vs.last10) = 10
              WHERE cl.callerName = 'Unknown' OR cl.callerName = ''
          )
    """)
  }

  public override suspend fun fileTheCallThatWasNeverAnswered(phone: String, timestamp: Long) {
    val _sql: String = "UPDATE OR IGNORE call_logs SET callType = 'MISSED' WHERE phone = ? AND timestamp = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, phone)
        _stmt.bindLong(2, timestamp)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun fileEveryCallThatWasNeverAnswered() {
    __runWrite("UPDATE OR IGNORE call_logs SET callType = 'MISSED' WHERE callType = 'INCOMING' AND durationSeconds = 0")
  }

  public override suspend fun clearCallLogTag(tag: String) {
    val _sql: String = "UPDATE call_logs SET tag = '' WHERE tag = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, tag)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun renameCallLogTag(oldTag: String, newTag: String) {
    val _sql: String = "UPDATE call_logs SET tag = ? WHERE tag = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, newTag)
        _stmt.bindText(2, oldTag)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllDistinctTags(): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT tag FROM call_logs WHERE tag != '' ORDER BY tag ASC LIMIT 200"
    return createFlow(__db, false, arrayOf("call_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /** Runs one write statement that takes no arguments. */
  private suspend fun __runWrite(_sql: String) {
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /** Runs one write whose only arguments are the spellings, with one placeholder each. */
  private suspend fun __runForSpellings(
    _head: String,
    spellings: List<String>,
    _tail: String,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append(_head)
    appendPlaceholders(_stringBuilder, spellings.size)
    _stringBuilder.append(_tail)
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in spellings) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /** A Flow of the rows of [_sql], read again whenever call_logs changes. */
  private fun __observeCallLogs(_sql: String, _bind: (SQLiteStatement) -> Unit = {}): Flow<List<CallLogEntity>> =
      createFlow(__db, false, arrayOf("call_logs")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _bind(_stmt)
      __readCallLogs(_stmt)
    } finally {
      _stmt.close()
    }
  }

  private fun __readCallLogs(_stmt: SQLiteStatement): List<CallLogEntity> {
    val _result: MutableList<CallLogEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(__entityStatementConverter_comExampleDataModelCallLogEntity(_stmt))
    }
    return _result
  }

  /** Builds a CallLogEntity from the current row, finding each column by name. */
  private fun __entityStatementConverter_comExampleDataModelCallLogEntity(statement: SQLiteStatement): CallLogEntity {
    val _columnIndexOfSpamCategory: Int = getColumnIndexOrThrow(statement, "spamCategory")
    val _tmpCallType: String? = if (statement.isNull(getColumnIndexOrThrow(statement, "callType"))) null else statement.getText(getColumnIndexOrThrow(statement, "callType"))
    return CallLogEntity(
      statement.getLong(getColumnIndexOrThrow(statement, "id")),
      statement.getText(getColumnIndexOrThrow(statement, "phone")),
      statement.getText(getColumnIndexOrThrow(statement, "callerName")),
      __whoCallerConverters.toCallType(_tmpCallType),
      statement.getLong(getColumnIndexOrThrow(statement, "timestamp")),
      statement.getLong(getColumnIndexOrThrow(statement, "durationSeconds")).toInt(),
      statement.getLong(getColumnIndexOrThrow(statement, "isSpam")).toInt() != 0,
      if (statement.isNull(_columnIndexOfSpamCategory)) null else statement.getText(_columnIndexOfSpamCategory),
      statement.getText(getColumnIndexOrThrow(statement, "location")),
      statement.getText(getColumnIndexOrThrow(statement, "tag")),
      statement.getLong(getColumnIndexOrThrow(statement, "simSlot")).toInt(),
    )
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
