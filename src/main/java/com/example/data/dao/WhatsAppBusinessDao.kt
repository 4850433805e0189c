/*
 * Stores WhatsApp Business messages per phone number and exposes them as Room Flows that re-emit
 * whenever the table changes. A conversation is all rows that share a phoneNumber, read oldest
 * first for display. Delivery status updates find a message by its wamid instead.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.BusinessMessageStatus
import com.example.data.model.WhatsAppBusinessMessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface WhatsAppBusinessDao {
    @Query("SELECT * FROM whatsapp_business_messages ORDER BY timestamp DESC")
    fun getAllMessages(): Flow<List<WhatsAppBusinessMessageEntity>>

    @Query("SELECT * FROM whatsapp_business_messages WHERE phoneNumber = :phoneNumber ORDER BY timestamp ASC")
    fun getMessagesForContact(phoneNumber: String): Flow<List<WhatsAppBusinessMessageEntity>>

    /**
     * Returns the row ID of the inserted row; a conflicting row is replaced rather than causing a
     * failure.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: WhatsAppBusinessMessageEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<WhatsAppBusinessMessageEntity>)

    @Query("DELETE FROM whatsapp_business_messages")
    suspend fun clearAllMessages()

    @Query("UPDATE whatsapp_business_messages SET status = :status WHERE wamid = :wamid")
    suspend fun updateMessageStatus(wamid: String, status: BusinessMessageStatus)

    @Query("DELETE FROM whatsapp_business_messages WHERE phoneNumber = :phoneNumber")
    suspend fun deleteConversation(phoneNumber: String)

    @Query("DELETE FROM whatsapp_business_messages WHERE id = :id")
    suspend fun deleteMessageById(id: Long)

    /**
     * Yields one row per phoneNumber, with the groups ordered by that row's timestamp, newest
     * first.
     */
    @Query("SELECT * FROM whatsapp_business_messages AS m WHERE m.id = (SELECT id FROM whatsapp_business_messages WHERE phoneNumber IS m.phoneNumber ORDER BY timestamp DESC, id DESC LIMIT 1) ORDER BY m.timestamp DESC")
    fun getRecentConversations(): Flow<List<WhatsAppBusinessMessageEntity>>
}
