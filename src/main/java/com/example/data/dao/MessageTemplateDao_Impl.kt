/*
 * Implements MessageTemplateDao on a RoomDatabase, in the form Room 2.7 generates: an INSERT OR
 * ABORT adapter that returns the new id, an update and a delete adapter that match the row by id,
 * one Flow from createFlow that runs again whenever message_templates changes, and two one-shot
 * reads. Every statement is closed in a finally block.
 */
package com.example.`data`.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.`data`.model.MessageTemplateEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageTemplateDao_Impl(
  __db: RoomDatabase,
) : MessageTemplateDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessageTemplateEntity: EntityInsertAdapter<MessageTemplateEntity>

  private val __deleteAdapterOfMessageTemplateEntity: EntityDeleteOrUpdateAdapter<MessageTemplateEntity>

  private val __updateAdapterOfMessageTemplateEntity: EntityDeleteOrUpdateAdapter<MessageTemplateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfMessageTemplateEntity = object : EntityInsertAdapter<MessageTemplateEntity>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `message_templates` (`id`,`title`,`body`,`imagePath`,`category`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageTemplateEntity) {
        statement.bindLong(1, entity.id)
        __bindColumns(statement, entity)
      }
    }
    this.__deleteAdapterOfMessageTemplateEntity = object : EntityDeleteOrUpdateAdapter<MessageTemplateEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `message_templates` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MessageTemplateEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfMessageTemplateEntity = object : EntityDeleteOrUpdateAdapter<MessageTemplateEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `message_templates` SET `id` = ?,`title` = ?,`body` = ?,`imagePath` = ?,`category` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MessageTemplateEntity) {
        statement.bindLong(1, entity.id)
        __bindColumns(statement, entity)
        statement.bindLong(8, entity.id)
      }
    }
  }

  /** Binds slots 2 to 7, the columns after id, in the order both statements list them. */
  private fun __bindColumns(statement: SQLiteStatement, entity: MessageTemplateEntity) {
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.body)
    val _tmpImagePath: String? = entity.imagePath
    if (_tmpImagePath == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpImagePath)
    }
    statement.bindText(5, entity.category)
    statement.bindLong(6, entity.createdAt)
    statement.bindLong(7, entity.updatedAt)
  }

  public override suspend fun insertTemplate(template: MessageTemplateEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMessageTemplateEntity.insertAndReturnId(_connection, template)
    _result
  }

  public override suspend fun updateTemplate(template: MessageTemplateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMessageTemplateEntity.handle(_connection, template)
  }

  public override suspend fun deleteTemplate(template: MessageTemplateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfMessageTemplateEntity.handle(_connection, template)
  }

  public override fun observeTemplates(): Flow<List<MessageTemplateEntity>> {
    val _sql: String = "SELECT * FROM message_templates ORDER BY createdAt DESC LIMIT 500"
    return createFlow(__db, false, arrayOf("message_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readTemplates(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllTemplates(): List<MessageTemplateEntity> {
    val _sql: String = "SELECT * FROM message_templates ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readTemplates(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTemplateById(id: Long): MessageTemplateEntity? {
    val _sql: String = "SELECT * FROM message_templates WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        __readTemplates(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readTemplates(_stmt: SQLiteStatement): List<MessageTemplateEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
    val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
    val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<MessageTemplateEntity> = mutableListOf()
    while (_stmt.step()) {
      val _tmpImagePath: String?
      if (_stmt.isNull(_columnIndexOfImagePath)) {
        _tmpImagePath = null
      } else {
        _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
      }
      _result.add(MessageTemplateEntity(_stmt.getLong(_columnIndexOfId),_stmt.getText(_columnIndexOfTitle),_stmt.getText(_columnIndexOfBody),_tmpImagePath,_stmt.getText(_columnIndexOfCategory),_stmt.getLong(_columnIndexOfCreatedAt),_stmt.getLong(_columnIndexOfUpdatedAt)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
