/*
 * Implements CallLogAggregateDao on a RoomDatabase. Each method prepares its SQL on a connection,
 * steps through the rows and maps columns by fixed position into result objects. The per-number
 * query runs inside createFlow, which runs the block again whenever call_logs changes. The totals
 * query runs once through performSuspending as a read without a transaction. Every statement is
 * closed in a finally block, whether mapping succeeds or throws.
 */
package com.example.data.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CallLogAggregateDao_Impl(
  private val __db: RoomDatabase,
) : CallLogAggregateDao {
  public override fun observePerPersonAggregates(): Flow<List<CallLogPersonAggregate>> {
    // The limit of 5000 is written into this string as a literal and must stay equal to
    // PERSON_LIMIT.
    val _sql: String = "SELECT phone, COUNT(*) AS callCount, MAX(timestamp) AS lastCallTimestamp FROM call_logs GROUP BY phone ORDER BY lastCallTimestamp DESC LIMIT 5000"
    // The false argument runs the block outside a transaction, and call_logs is the table whose
    // changes trigger a fresh query.
    return createFlow(__db, false, arrayOf("call_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions follow the SELECT order: phone, then callCount, then lastCallTimestamp.
        val _columnIndexOfPhone: Int = 0
        val _columnIndexOfCallCount: Int = 1
        val _columnIndexOfLastCallTimestamp: Int = 2
        buildList {
          while (_stmt.step()) {
            val _item: CallLogPersonAggregate
            val _tmpPhone: String
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
            val _tmpCallCount: Int
            // COUNT is read as a Long and narrowed to Int.
            _tmpCallCount = _stmt.getLong(_columnIndexOfCallCount).toInt()
            // MAX yields NULL for a group only when every timestamp in it is NULL, so the value is
            // read as nullable.
            val _tmpLastCallTimestamp: Long?
            if (_stmt.isNull(_columnIndexOfLastCallTimestamp)) {
              _tmpLastCallTimestamp = null
            } else {
              _tmpLastCallTimestamp = _stmt.getLong(_columnIndexOfLastCallTimestamp)
            }
            _item = CallLogPersonAggregate(_tmpPhone,_tmpCallCount,_tmpLastCallTimestamp)
            add(_item)
          }
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTotalsSince(sinceTimestamp: Long): CallLogTotals {
    val _sql: String = "SELECT COUNT(*) AS callCount, COALESCE(SUM(durationSeconds), 0) AS talkTimeSeconds FROM call_logs WHERE timestamp >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite placeholders are bound starting at index 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceTimestamp)
        val _result: CallLogTotals
        // An aggregate query without GROUP BY always returns exactly one row, so the error branch
        // guards only against a broken contract.
        if (_stmt.step()) {
          val _tmpCallCount: Int
          _tmpCallCount = _stmt.getLong(0).toInt()
          val _tmpTalkTimeSeconds: Long
          _tmpTalkTimeSeconds = _stmt.getLong(1)
          _result = CallLogTotals(_tmpCallCount,_tmpTalkTimeSeconds)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.example.`data`.dao.CallLogTotals>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
