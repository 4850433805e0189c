/*
 * Reads and writes the contact_tags table through Room. The list queries sort by type and then by
 * name. insertTag is the path that treats name plus type as the identity of a tag, while
 * insertTags and the deletes act on rows as given.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.data.model.ContactTagEntity
import com.example.data.model.TagType
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactTagDao {
    /**
     * Room re-queries and emits a new list whenever contact_tags changes.
     */
    @Query("SELECT * FROM contact_tags ORDER BY type ASC, name ASC")
    fun getAllTags(): Flow<List<ContactTagEntity>>

    @Query("SELECT * FROM contact_tags WHERE type = :type ORDER BY name ASC")
    fun getTagsByType(type: TagType): Flow<List<ContactTagEntity>>

    /**
     * Same query as getAllTags, returned once instead of observed.
     */
    @Query("SELECT * FROM contact_tags ORDER BY type ASC, name ASC")
    suspend fun getAllTagsList(): List<ContactTagEntity>

    @Query("SELECT * FROM contact_tags WHERE id = :id")
    suspend fun getTagById(id: Long): ContactTagEntity?

    @Query("SELECT * FROM contact_tags WHERE name = :name")
    suspend fun getTagByName(name: String): ContactTagEntity?

    @Query("SELECT * FROM contact_tags WHERE name = :name AND type = :type LIMIT 1")
    suspend fun getTagByNameAndType(name: String, type: TagType): ContactTagEntity?

    @Insert
    suspend fun insertTagRow(tag: ContactTagEntity): Long

    /**
     * Inserts the tag, or, when a tag with the same name and type exists, updates it only
     * if its color, description or system-default flag differ. Returns the tag's id.
     */
    @Transaction
    suspend fun insertTag(tag: ContactTagEntity): Long {
        // When no tag has this name and type, the new row's id comes back from insertTagRow.
        val existing = getTagByNameAndType(tag.name, tag.type) ?: return insertTagRow(tag)
        // Skipping an unchanged row avoids a write.
        if (existing.colorHex == tag.colorHex &&
            existing.description == tag.description &&
            existing.isSystemDefault == tag.isSystemDefault
        ) {
            return existing.id
        }
        // The copy keeps the existing id, name and type, so @Update matches the stored row by its
        // key.
        updateTag(
            existing.copy(
                colorHex = tag.colorHex,
                description = tag.description,
                isSystemDefault = tag.isSystemDefault,
            ),
        )
        return existing.id
    }

    /**
     * Inserts every row directly, without insertTag's lookup by name and type.
     */
    @Insert
    suspend fun insertTags(tags: List<ContactTagEntity>)

    @Update
    suspend fun updateTag(tag: ContactTagEntity)

    @Delete
    suspend fun deleteTag(tag: ContactTagEntity)

    @Query("DELETE FROM contact_tags WHERE id = :id")
    suspend fun deleteTagById(id: Long)

    /**
     * Removes tags with this name across every type.
     */
    @Query("DELETE FROM contact_tags WHERE name = :name")
    suspend fun deleteTagByName(name: String)

    /**
     * System-default tags survive, and everything else is removed.
     */
    @Query("DELETE FROM contact_tags WHERE is_system_default = 0")
    suspend fun clearCustomTags()

    @Query("SELECT COUNT(*) FROM contact_tags")
    suspend fun getTagCount(): Int
}
