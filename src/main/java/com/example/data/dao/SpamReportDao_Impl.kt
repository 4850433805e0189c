/*
 * Implements SpamReportDao on a RoomDatabase, in the form Room 2.7 generates. Reports are written
 * through one INSERT OR REPLACE adapter inside a write transaction, the two lists are Flows from
 * createFlow that run again whenever spam_reports changes, and deletes by phone expand the list of
 * stored spellings into one placeholder each. Every statement is closed in a finally block.
 */
package com.example.`data`.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.`data`.model.SpamReportEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SpamReportDao_Impl(
  __db: RoomDatabase,
) : SpamReportDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSpamReportEntity: EntityInsertAdapter<SpamReportEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSpamReportEntity = object : EntityInsertAdapter<SpamReportEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `spam_reports` (`id`,`phone`,`callerName`,`category`,`comment`,`reporterName`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SpamReportEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.phone)
        val _tmpCallerName: String? = entity.callerName
        if (_tmpCallerName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCallerName)
        }
        statement.bindText(4, entity.category)
        statement.bindText(5, entity.comment)
        statement.bindText(6, entity.reporterName)
        statement.bindLong(7, entity.timestamp)
      }
    }
  }

  public override suspend fun insertReportRow(report: SpamReportEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSpamReportEntity.insert(_connection, report)
  }

  /**
   * Runs the interface's own default insertReport inside one database transaction, so the delete
   * of the reporter's earlier rows and the insert commit together.
   */
  public override suspend fun insertReport(report: SpamReportEntity): Unit = performInTransactionSuspending(__db) {
    super@SpamReportDao_Impl.insertReport(report)
  }

  public override suspend fun insertReportRows(reports: List<SpamReportEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSpamReportEntity.insert(_connection, reports)
  }

  public override fun getAllSpamReportRows(): Flow<List<SpamReportEntity>> {
    val _sql: String = "SELECT * FROM spam_reports ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("spam_reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readSpamReports(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getReportsForSpellings(spellings: List<String>): Flow<List<SpamReportEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM spam_reports WHERE phone IN (")
    appendPlaceholders(_stringBuilder, spellings.size)
    _stringBuilder.append(") ORDER BY timestamp DESC")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("spam_reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in spellings) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        __readSpamReports(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteReportsForSpellings(spellings: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM spam_reports WHERE phone IN (")
    appendPlaceholders(_stringBuilder, spellings.size)
    _stringBuilder.append(")")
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

  public override suspend fun deleteReportsForSpellingsByReporter(spellings: List<String>, reporterName: String) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM spam_reports WHERE phone IN (")
    val _inputSize: Int = spellings.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND reporterName = ?")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in spellings) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The reporter follows the spellings, so its slot is one past the last spelling.
        _stmt.bindText(1 + _inputSize, reporterName)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readSpamReports(_stmt: SQLiteStatement): List<SpamReportEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
    val _columnIndexOfCallerName: Int = getColumnIndexOrThrow(_stmt, "callerName")
    val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
    val _columnIndexOfComment: Int = getColumnIndexOrThrow(_stmt, "comment")
    val _columnIndexOfReporterName: Int = getColumnIndexOrThrow(_stmt, "reporterName")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _result: MutableList<SpamReportEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpCallerName: String?
      if (_stmt.isNull(_columnIndexOfCallerName)) {
        _tmpCallerName = null
      } else {
        _tmpCallerName = _stmt.getText(_columnIndexOfCallerName)
      }
      _result.add(SpamReportEntity(_stmt.getLong(_columnIndexOfId),_stmt.getText(_columnIndexOfPhone),_tmpCallerName,_stmt.getText(_columnIndexOfCategory),_stmt.getText(_columnIndexOfComment),_stmt.getText(_columnIndexOfReporterName),_stmt.getLong(_columnIndexOfTimestamp)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
