/*
 * Reads and writes the templates table through Room. Templates can be observed all together or
 * filtered by category or channel, always sorted by name. Both insert methods replace any row they
 * conflict with.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.MarketingTemplateEntity
import com.example.data.model.TemplateCategory
import com.example.data.model.TemplateChannel
import kotlinx.coroutines.flow.Flow

@Dao
interface MarketingTemplateDao {
    @Query("SELECT * FROM templates ORDER BY name ASC")
    fun getAllTemplates(): Flow<List<MarketingTemplateEntity>>

    @Query("SELECT * FROM templates WHERE category = :category ORDER BY name ASC")
    fun getTemplatesByCategory(category: TemplateCategory): Flow<List<MarketingTemplateEntity>>

    /**
     * Rows stored with channel 'ALL' are returned for every requested channel.
     */
    @Query("SELECT * FROM templates WHERE channel = :channel OR channel = 'ALL' ORDER BY name ASC")
    fun getTemplatesByChannel(channel: TemplateChannel): Flow<List<MarketingTemplateEntity>>

    @Query("SELECT * FROM templates WHERE id = :id")
    suspend fun getTemplateById(id: Long): MarketingTemplateEntity?

    @Query("SELECT * FROM templates WHERE name = :name")
    suspend fun getTemplateByName(name: String): MarketingTemplateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplate(template: MarketingTemplateEntity): Long

    /**
     * SQLite REPLACE deletes the conflicting row before inserting the new one, instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTemplates(templates: List<MarketingTemplateEntity>)

    /**
     * Matches by primary key. If no row has that key, nothing is written.
     */
    @Update
    suspend fun updateTemplate(template: MarketingTemplateEntity)

    @Delete
    suspend fun deleteTemplate(template: MarketingTemplateEntity)

    @Query("DELETE FROM templates WHERE id = :id")
    suspend fun deleteTemplateById(id: Long)

    /**
     * Empties the whole table, unlike deleteTemplateById, which removes a single row.
     */
    @Query("DELETE FROM templates")
    suspend fun clearAllTemplates()

    @Query("SELECT COUNT(*) FROM templates")
    suspend fun getTemplateCount(): Int
}
