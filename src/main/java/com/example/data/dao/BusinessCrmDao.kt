/*
 * Passes business contact rows to CrmPipelineBoard.oneCardPerPerson and returns its result,
 * supplying accessors for each row's phone, CRM unique id, lead status and lead flag, and declares
 * the Room data-access interface over business_contacts that BusinessCrmDao_Impl implements.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.data.model.BusinessContactEntity
import com.example.util.CrmPipelineBoard
import kotlinx.coroutines.flow.Flow

internal fun oneRowPerPerson(
    rows: List<BusinessContactEntity>,
): List<BusinessContactEntity> =
    CrmPipelineBoard.oneCardPerPerson(
        cards = rows,
        number = { it.phone },
        fallbackId = { it.crmUniqueId },
        stage = { it.leadStatus },
        isLead = { it.isLead },
    )

/**
 * Room data-access interface over business_contacts, as BusinessCrmDao_Impl implements it. Rows
 * are keyed by phone; deleting moves a row to the recycle bin (isDeleted, deletedAt) until it is
 * restored or purged. The *Raw reads return every stored row; the List reads collapse them to one
 * row per person through [oneRowPerPerson].
 */
@Dao
interface BusinessCrmDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(contact: BusinessContactEntity): Long

    @Delete
    suspend fun delete(contact: BusinessContactEntity)

    @Update
    suspend fun update(contact: BusinessContactEntity)

    @Query("SELECT * FROM business_contacts WHERE isDeleted = 0 ORDER BY lastContactedTimestamp DESC")
    fun getAllBusinessContactsRaw(): Flow<List<BusinessContactEntity>>

    @Query("SELECT * FROM business_contacts WHERE isDeleted = 0 ORDER BY lastContactedTimestamp DESC")
    suspend fun getAllBusinessContactsRawList(): List<BusinessContactEntity>

    /** Every live contact, one row per person. */
    suspend fun getAllBusinessContactsList(): List<BusinessContactEntity> =
        oneRowPerPerson(getAllBusinessContactsRawList())

    /** Removes the rows stored under [oldVariants] and writes [contact], all in one transaction. */
    @Transaction
    suspend fun replaceBusinessContact(oldVariants: Collection<String>, contact: BusinessContactEntity): Long {
        oldVariants.forEach { deleteByPhone(it) }
        return insertOrUpdate(contact)
    }

    @Query("SELECT * FROM business_contacts WHERE isLead = 1 AND isDeleted = 0 ORDER BY lastContactedTimestamp DESC")
    fun getAllLeadsRaw(): Flow<List<BusinessContactEntity>>

    @Query("SELECT * FROM business_contacts WHERE isDeleted = 1 ORDER BY deletedAt DESC")
    fun getRecycledBusinessContacts(): Flow<List<BusinessContactEntity>>

    @Query("SELECT * FROM business_contacts WHERE phone = :phone AND isDeleted = 0 LIMIT 1")
    suspend fun getContactByPhone(phone: String): BusinessContactEntity?

    @Query("SELECT * FROM business_contacts WHERE phone = :phone AND isDeleted = 0 LIMIT 1")
    fun observeContactByPhone(phone: String): Flow<BusinessContactEntity?>

    @Query("SELECT * FROM business_contacts WHERE tags LIKE '%' || :tag || '%' AND isDeleted = 0 ORDER BY lastContactedTimestamp DESC")
    fun getContactsByTag(tag: String): Flow<List<BusinessContactEntity>>

    @Query("SELECT * FROM business_contacts WHERE isDeleted = 0 AND (name LIKE :query || '%' OR phone LIKE :query || '%' OR company LIKE :query || '%' OR (length(:query) >= 3 AND (name LIKE '%' || :query || '%' OR phone LIKE '%' || :query || '%' OR company LIKE '%' || :query || '%' OR tags LIKE '%' || :query || '%')))")
    fun searchBusinessContacts(query: String): Flow<List<BusinessContactEntity>>

    @Query("UPDATE business_contacts SET isDeleted = 1, deletedAt = :now WHERE phone = :phone")
    suspend fun moveToRecycleBin(phone: String, now: Long)

    @Query("UPDATE business_contacts SET isDeleted = 0, deletedAt = 0 WHERE phone = :phone")
    suspend fun restoreFromRecycleBin(phone: String)

    @Query("DELETE FROM business_contacts WHERE isDeleted = 1 AND deletedAt < :olderThan")
    suspend fun purgeExpiredRecycledItems(olderThan: Long): Int

    @Query("DELETE FROM business_contacts WHERE phone = :phone")
    suspend fun deleteByPhone(phone: String)

    @Query("DELETE FROM business_contacts")
    suspend fun deleteAllContacts()

    @Query("UPDATE business_contacts SET tags = :tags WHERE phone = :phone")
    suspend fun updateTags(phone: String, tags: String)

    @Query("UPDATE business_contacts SET leadStatus = :status WHERE phone = :phone")
    suspend fun moveLeadStage(phone: String, status: String)

    @Query("UPDATE business_contacts SET leadStatus = CASE WHEN :status = '' THEN leadStatus ELSE :status END, isLead = CASE WHEN :isLead = 1 THEN 1 ELSE isLead END WHERE phone = :phone")
    suspend fun updateLeadStatus(phone: String, isLead: Boolean, status: String)

    @Query("UPDATE business_contacts SET lastContactedTimestamp = :timestamp WHERE phone = :phone")
    suspend fun updateLastContacted(phone: String, timestamp: Long)
}
