/*
 * Implements SignInAttemptDao on a RoomDatabase, in the form Room 2.7 generates. An attempt is
 * written through an INSERT OR ABORT adapter that returns the new row id; the three lists are
 * Flows from createFlow, newest first by happenedAt, that run again whenever sign_in_attempts
 * changes. Every statement is closed in a finally block.
 */
package com.example.`data`.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.`data`.model.SignInAttemptEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SignInAttemptDao_Impl(
  __db: RoomDatabase,
) : SignInAttemptDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSignInAttemptEntity: EntityInsertAdapter<SignInAttemptEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSignInAttemptEntity = object : EntityInsertAdapter<SignInAttemptEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `sign_in_attempts` (`id`,`happenedAt`,`identifier`,`identifierKind`,`succeeded`,`reason`,`photoPath`,`photoNote`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SignInAttemptEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.happenedAt)
        statement.bindText(3, entity.identifier)
        statement.bindText(4, entity.identifierKind)
        val _tmp: Int = if (entity.succeeded) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.reason)
        val _tmpPhotoPath: String? = entity.photoPath
        if (_tmpPhotoPath == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPhotoPath)
        }
        statement.bindText(8, entity.photoNote)
      }
    }
  }

  public override suspend fun insert(attempt: SignInAttemptEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSignInAttemptEntity.insertAndReturnId(_connection, attempt)
    _result
  }

  public override fun observeAll(): Flow<List<SignInAttemptEntity>> =
      __observe("SELECT * FROM sign_in_attempts ORDER BY happenedAt DESC")

  public override fun observeFailed(): Flow<List<SignInAttemptEntity>> =
      __observe("SELECT * FROM sign_in_attempts WHERE succeeded = 0 ORDER BY happenedAt DESC")

  public override fun observeSucceeded(): Flow<List<SignInAttemptEntity>> =
      __observe("SELECT * FROM sign_in_attempts WHERE succeeded = 1 ORDER BY happenedAt DESC")

  public override suspend fun attachPhoto(
    id: Long,
    photoPath: String,
    photoNote: String,
  ) {
    val _sql: String = "UPDATE sign_in_attempts SET photoPath = ?, photoNote = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, photoPath)
        _stmt.bindText(2, photoNote)
        _stmt.bindLong(3, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setPhotoNote(id: Long, photoNote: String) {
    val _sql: String = "UPDATE sign_in_attempts SET photoNote = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, photoNote)
        _stmt.bindLong(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteById(id: Long) {
    val _sql: String = "DELETE FROM sign_in_attempts WHERE id = ?"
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

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM sign_in_attempts"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findById(id: Long): SignInAttemptEntity? {
    val _sql: String = "SELECT * FROM sign_in_attempts WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        __readAttempts(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __observe(_sql: String): Flow<List<SignInAttemptEntity>> =
      createFlow(__db, false, arrayOf("sign_in_attempts")) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      __readAttempts(_stmt)
    } finally {
      _stmt.close()
    }
  }

  private fun __readAttempts(_stmt: SQLiteStatement): List<SignInAttemptEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfHappenedAt: Int = getColumnIndexOrThrow(_stmt, "happenedAt")
    val _columnIndexOfIdentifier: Int = getColumnIndexOrThrow(_stmt, "identifier")
    val _columnIndexOfIdentifierKind: Int = getColumnIndexOrThrow(_stmt, "identifierKind")
    val _columnIndexOfSucceeded: Int = getColumnIndexOrThrow(_stmt, "succeeded")
    val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
    val _columnIndexOfPhotoPath: Int = getColumnIndexOrThrow(_stmt, "photoPath")
    val _columnIndexOfPhotoNote: Int = getColumnIndexOrThrow(_stmt, "photoNote")
    val _result: MutableList<SignInAttemptEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpPhotoPath: String?
      if (_stmt.isNull(_columnIndexOfPhotoPath)) {
        _tmpPhotoPath = null
      } else {
        _tmpPhotoPath = _stmt.getText(_columnIndexOfPhotoPath)
      }
      _result.add(SignInAttemptEntity(_stmt.getLong(_columnIndexOfId),_stmt.getLong(_columnIndexOfHappenedAt),_stmt.getText(_columnIndexOfIdentifier),_stmt.getText(_columnIndexOfIdentifierKind),_stmt.getLong(_columnIndexOfSucceeded).toInt() != 0,_stmt.getText(_columnIndexOfReason),_tmpPhotoPath,_stmt.getText(_columnIndexOfPhotoNote)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
