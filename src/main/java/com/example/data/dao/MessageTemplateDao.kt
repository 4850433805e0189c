/*
 * Stores message templates, newest first. The observed Flow is capped by OBSERVED_TEMPLATE_LIMIT,
 * while getAllTemplates reads every row once.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.MessageTemplateEntity
import kotlinx.coroutines.flow.Flow

private const val OBSERVED_TEMPLATE_LIMIT = "500"

@Dao
interface MessageTemplateDao {
    @Insert
    suspend fun insertTemplate(template: MessageTemplateEntity): Long

    @Update
    suspend fun updateTemplate(template: MessageTemplateEntity)

    @Delete
    suspend fun deleteTemplate(template: MessageTemplateEntity)

    /**
     * Only the 500 most recently created templates are emitted. Older rows are left out of the
     * observed list.
     */
    @Query("SELECT * FROM message_templates ORDER BY createdAt DESC LIMIT $OBSERVED_TEMPLATE_LIMIT")
    fun observeTemplates(): Flow<List<MessageTemplateEntity>>

    @Query("SELECT * FROM message_templates ORDER BY createdAt DESC")
    suspend fun getAllTemplates(): List<MessageTemplateEntity>

    /**
     * Returns null when no template has this id.
     */
    @Query("SELECT * FROM message_templates WHERE id = :id")
    suspend fun getTemplateById(id: Long): MessageTemplateEntity?
}
