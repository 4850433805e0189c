/*
 * Room data-access interface over the sms_messages table, as SmsDao_Impl implements it: inserts
 * that replace or skip clashing rows, the inbox as a Flow and in pages, counts for the inbox
 * header, one conversation matched by any spelling of its address, and marking or deleting a
 * conversation by the same address match.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.SmsEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SmsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: SmsEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<SmsEntity>)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMessagesIgnore(messages: List<SmsEntity>)

    @Query("SELECT * FROM sms_messages ORDER BY timestamp DESC, id DESC")
    fun getAllMessages(): Flow<List<SmsEntity>>

    @Query("SELECT * FROM sms_messages ORDER BY timestamp DESC, id DESC LIMIT :limit OFFSET :offset")
    suspend fun getMessagesPage(offset: Int, limit: Int): List<SmsEntity>

    @Query("SELECT COUNT(*) FROM sms_messages")
    suspend fun countMessages(): Int

    @Query("SELECT COUNT(*) FROM sms_messages WHERE isIncoming = 1 AND isRead = 0")
    suspend fun countUnreadMessages(): Int

    @Query("SELECT COUNT(DISTINCT address) FROM sms_messages")
    suspend fun countDistinctMessageSenders(): Int

    @Query("SELECT senderName FROM sms_messages WHERE senderName IS NOT NULL AND TRIM(senderName) != '' ORDER BY timestamp DESC, id DESC LIMIT :limit")
    suspend fun getRecentMessageSenderNames(limit: Int): List<String>

    /** Oldest first; the address matches exactly, or by its last 10 digits once stripped. */
    @Query("SELECT * FROM sms_messages WHERE address = :phone OR address = :cleanPhone OR address = :last10 OR (length(:last10) >= 7 AND (REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') LIKE '%' || :last10 OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') = :cleanPhone)) ORDER BY timestamp ASC, id ASC")
    fun getMessagesForConversation(phone: String, cleanPhone: String, last10: String): Flow<List<SmsEntity>>

    @Query("SELECT * FROM sms_messages WHERE isIncoming = 0 AND timestamp BETWEEN :from AND :to")
    suspend fun getOutgoingMessagesBetween(from: Long, to: Long): List<SmsEntity>

    @Query("UPDATE sms_messages SET isRead = 1 WHERE address = :phone OR address = :cleanPhone OR address = :last10 OR (length(:last10) >= 7 AND (REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') LIKE '%' || :last10 OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') = :cleanPhone))")
    suspend fun markConversationAsRead(phone: String, cleanPhone: String, last10: String)

    @Query("DELETE FROM sms_messages WHERE id = :id")
    suspend fun deleteMessage(id: Long)

    @Query("DELETE FROM sms_messages WHERE address = :phone OR address = :cleanPhone OR address = :last10 OR (length(:last10) >= 7 AND (REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') LIKE '%' || :last10 OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(address,'+',''),' ',''),'-',''),'(',''),')','') = :cleanPhone))")
    suspend fun deleteConversation(phone: String, cleanPhone: String, last10: String)

    @Query("DELETE FROM sms_messages")
    suspend fun clearAllMessages()

    // ── One-address forms: the digits of [phone] and their last ten stand in for the other two ──

    fun getMessagesForConversation(phone: String): Flow<List<SmsEntity>> =
        phone.filter(Char::isDigit).let { getMessagesForConversation(phone, it, it.takeLast(10)) }

    suspend fun markConversationAsRead(phone: String) =
        phone.filter(Char::isDigit).let { markConversationAsRead(phone, it, it.takeLast(10)) }

    suspend fun deleteConversation(phone: String) =
        phone.filter(Char::isDigit).let { deleteConversation(phone, it, it.takeLast(10)) }
}
