/*
 * Room generates the implementation of `PersonalChatDao` from the annotations. Reads return `Flow`
 * streams, and writes are suspend functions. Read state moves from `DELIVERED` to `READ` through
 * `markConversationRead`. `getUnreadCountForPeer` counts with the same filter, so the two must
 * stay aligned.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.PersonalChatMessageEntity
import kotlinx.coroutines.flow.Flow

/**
 * Data access for [PersonalChatMessageEntity]: chat threads keyed by [PersonalChatMessageEntity.peerPhone].
 *
 * Messages are grouped by peer, oldest first for thread rendering, and [getRecentConversations] exposes the
 * most recent row per thread.
 */
@Dao
interface PersonalChatDao {
    /**
     * If the primary key already exists, the old row is replaced. The returned value is the row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: PersonalChatMessageEntity): Long

    /**
     * Each element is replaced on conflict, so a later duplicate in the list overwrites an earlier
     * one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<PersonalChatMessageEntity>)

    /**
     * If two messages of one peer share the maximum timestamp, both rows are returned, and that
     * thread appears twice.
     */
    @Query("""
        SELECT m.* FROM personal_chats m
        INNER JOIN (
            SELECT peerPhone, MAX(createdAt) as maxTs
            FROM personal_chats
            GROUP BY peerPhone
        ) latest ON m.peerPhone = latest.peerPhone AND m.createdAt = latest.maxTs
        ORDER BY m.createdAt DESC
    """)
    fun getRecentConversations(): Flow<List<PersonalChatMessageEntity>>

    /**
     * `peerPhone` must match exactly, with no normalization.
     */
    @Query("SELECT * FROM personal_chats WHERE peerPhone = :peerPhone ORDER BY createdAt ASC")
    fun getMessagesForPeer(peerPhone: String): Flow<List<PersonalChatMessageEntity>>

    /**
     * Only incoming `DELIVERED` rows change, and other statuses are left alone. With the default,
     * the unread count for that peer drops to 0.
     */
    @Query(
        """
        UPDATE personal_chats
        SET status = :status
        WHERE peerPhone = :peerPhone AND isIncoming = 1 AND status = 'DELIVERED'
    """,
    )
    suspend fun markConversationRead(peerPhone: String, status: String = "READ")

    // Incoming messages from this peer that are delivered but not yet read.
    @Query(
        """
        SELECT COUNT(*)
        FROM personal_chats
        WHERE peerPhone = :peerPhone AND isIncoming = 1 AND status = 'DELIVERED'
    """,
    )
    /**
     * Returns 0 for an unknown peer.
     */
    suspend fun getUnreadCountForPeer(peerPhone: String): Int

    /**
     * Sets the status whatever it currently is, and an unknown id changes no row.
     */
    @Query("UPDATE personal_chats SET status = :status WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String)

    // Hard delete of every message exchanged with the given peer.
    @Query("DELETE FROM personal_chats WHERE peerPhone = :peerPhone")
    suspend fun deleteConversation(peerPhone: String)

    /**
     * A missing id is a no-op.
     */
    @Query("DELETE FROM personal_chats WHERE id = :id")
    suspend fun deleteMessageById(id: Long)

    // Removes all messages of all conversations.
    @Query("DELETE FROM personal_chats")
    suspend fun clearAllMessages()
}
