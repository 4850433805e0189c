/*
 * Implements PersonalChatDao on a RoomDatabase, in the form Room 2.7 generates. Messages are
 * written through one INSERT OR REPLACE adapter, the conversation lists are Flows from createFlow
 * that run again whenever personal_chats changes, and the status writes, counts and deletes run
 * once through performSuspending. Every statement is closed in a finally block.
 */
package com.example.`data`.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.`data`.model.PersonalChatMessageEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class PersonalChatDao_Impl(
  __db: RoomDatabase,
) : PersonalChatDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfPersonalChatMessageEntity: EntityInsertAdapter<PersonalChatMessageEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfPersonalChatMessageEntity = object : EntityInsertAdapter<PersonalChatMessageEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `personal_chats` (`id`,`senderPhone`,`recipientPhone`,`peerPhone`,`senderName`,`messageText`,`isIncoming`,`status`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PersonalChatMessageEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.senderPhone)
        statement.bindText(3, entity.recipientPhone)
        statement.bindText(4, entity.peerPhone)
        statement.bindText(5, entity.senderName)
        statement.bindText(6, entity.messageText)
        val _tmp: Int = if (entity.isIncoming) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.status)
        statement.bindLong(9, entity.createdAt)
      }
    }
  }

  public override suspend fun insertMessage(message: PersonalChatMessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPersonalChatMessageEntity.insertAndReturnId(_connection, message)
    _result
  }

  public override suspend fun insertMessages(messages: List<PersonalChatMessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPersonalChatMessageEntity.insert(_connection, messages)
  }

  public override fun getRecentConversations(): Flow<List<PersonalChatMessageEntity>> {
    val _sql: String = """
        SELECT m.* FROM personal_chats m
        INNER JOIN (
            SELECT peerPhone, MAX(createdAt) as maxTs
            FROM personal_chats
            GROUP BY peerPhone
        ) latest ON m.peerPhone = latest.peerPhone AND m.createdAt = latest.maxTs
        ORDER BY m.createdAt DESC
    """
    return createFlow(__db, false, arrayOf("personal_chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getMessagesForPeer(peerPhone: String): Flow<List<PersonalChatMessageEntity>> {
    val _sql: String = "SELECT * FROM personal_chats WHERE peerPhone = ? ORDER BY createdAt ASC"
    return createFlow(__db, false, arrayOf("personal_chats")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, peerPhone)
        __readMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markConversationRead(peerPhone: String, status: String) {
    val _sql: String = "UPDATE personal_chats SET status = ? WHERE peerPhone = ? AND isIncoming = 1 AND status = 'DELIVERED'"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, status)
        _stmt.bindText(2, peerPhone)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUnreadCountForPeer(peerPhone: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM personal_chats WHERE peerPhone = ? AND isIncoming = 1 AND status = 'DELIVERED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, peerPhone)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateStatus(id: Long, status: String) {
    val _sql: String = "UPDATE personal_chats SET status = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, status)
        _stmt.bindLong(2, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteConversation(peerPhone: String) {
    val _sql: String = "DELETE FROM personal_chats WHERE peerPhone = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, peerPhone)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMessageById(id: Long) {
    val _sql: String = "DELETE FROM personal_chats WHERE id = ?"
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

  public override suspend fun clearAllMessages() {
    val _sql: String = "DELETE FROM personal_chats"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private fun __readMessages(_stmt: SQLiteStatement): List<PersonalChatMessageEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSenderPhone: Int = getColumnIndexOrThrow(_stmt, "senderPhone")
    val _columnIndexOfRecipientPhone: Int = getColumnIndexOrThrow(_stmt, "recipientPhone")
    val _columnIndexOfPeerPhone: Int = getColumnIndexOrThrow(_stmt, "peerPhone")
    val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
    val _columnIndexOfMessageText: Int = getColumnIndexOrThrow(_stmt, "messageText")
    val _columnIndexOfIsIncoming: Int = getColumnIndexOrThrow(_stmt, "isIncoming")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _result: MutableList<PersonalChatMessageEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(PersonalChatMessageEntity(_stmt.getLong(_columnIndexOfId),_stmt.getText(_columnIndexOfSenderPhone),_stmt.getText(_columnIndexOfRecipientPhone),_stmt.getText(_columnIndexOfPeerPhone),_stmt.getText(_columnIndexOfSenderName),_stmt.getText(_columnIndexOfMessageText),_stmt.getLong(_columnIndexOfIsIncoming).toInt() != 0,_stmt.getText(_columnIndexOfStatus),_stmt.getLong(_columnIndexOfCreatedAt)))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
