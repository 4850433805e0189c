/*
 * Stores enquiries with a soft delete. moveToRecycleBin sets is_deleted and deleted_at, which
 * hides the row from the list, phone and search queries. restoreFromRecycleBin clears those fields
 * again, and purgeExpiredRecycledItems hard-deletes rows recycled before a cutoff. Status and
 * quotation updates stamp updated_at, which orders the main lists.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.EnquiryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface EnquiryDao {
    @Insert
    suspend fun insertEnquiry(enquiry: EnquiryEntity): Long

    @Delete
    suspend fun deleteEnquiry(enquiry: EnquiryEntity)

    /**
     * Same plain insert as insertEnquiry.
     */
    @Insert
    suspend fun insert(enquiry: EnquiryEntity): Long

    @Update
    suspend fun update(enquiry: EnquiryEntity)

    @Delete
    suspend fun delete(enquiry: EnquiryEntity)

    @Query("DELETE FROM enquiries WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Deletes recycled rows as well as live ones.
     */
    @Query("DELETE FROM enquiries")
    suspend fun clearAllEnquiries()

    @Query("SELECT * FROM enquiries WHERE is_deleted = 0 ORDER BY updated_at DESC")
    fun getAllEnquiries(): Flow<List<EnquiryEntity>>

    @Query("SELECT * FROM enquiries WHERE is_deleted = 0 ORDER BY updated_at DESC")
    suspend fun getAllEnquiriesList(): List<EnquiryEntity>

    @Query("SELECT * FROM enquiries WHERE is_deleted = 1 ORDER BY deleted_at DESC")
    fun getRecycledEnquiries(): Flow<List<EnquiryEntity>>

    /**
     * Every stored enquiry number, recycled rows included.
     */
    @Query("SELECT enquiryNumber FROM enquiries")
    suspend fun getAllEnquiryNumbers(): List<String>

    /**
     * Returns the row even while it sits in the recycle bin.
     */
    @Query("SELECT * FROM enquiries WHERE id = :id")
    suspend fun getEnquiryById(id: Long): EnquiryEntity?

    @Query("SELECT * FROM enquiries WHERE phone_number = :phone AND is_deleted = 0 ORDER BY enquiry_date DESC")
    fun getEnquiriesByPhone(phone: String): Flow<List<EnquiryEntity>>

    /**
     * Matches the phone string exactly, with no normalising.
     */
    @Query("SELECT * FROM enquiries WHERE phone_number = :phone AND is_deleted = 0 ORDER BY enquiry_date DESC")
    suspend fun getEnquiriesListByPhone(phone: String): List<EnquiryEntity>

    /**
     * The default time is taken once per call, so deleted_at and updated_at always get the same
     * value.
     */
    @Query("UPDATE enquiries SET is_deleted = 1, deleted_at = :now, updated_at = :now WHERE id = :id")
    suspend fun moveToRecycleBin(id: Long, now: Long = System.currentTimeMillis())

    /**
     * Leaves updated_at at the time of recycling, so a restored enquiry sorts by when it was
     * binned.
     */
    @Query("UPDATE enquiries SET is_deleted = 0, deleted_at = NULL WHERE id = :id")
    suspend fun restoreFromRecycleBin(id: Long)

    /**
     * Rows with a NULL deleted_at are never purged, and the comparison is strict. A row deleted
     * exactly at olderThan stays. Returns the number of rows removed.
     */
    @Query("DELETE FROM enquiries WHERE is_deleted = 1 AND deleted_at IS NOT NULL AND deleted_at < :olderThan")
    suspend fun purgeExpiredRecycledItems(olderThan: Long): Int

    @Query("UPDATE enquiries SET status = :status, updated_at = :timestamp WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String, timestamp: Long = System.currentTimeMillis())

    @Query("""
        UPDATE enquiries 
        SET quotation_number = :quotationNumber, 
            quotation_amount = :quotationAmount, 
            quotation_notes = :quotationNotes, 
            status = 'Quotation Sent', 
            updated_at = :timestamp 
        WHERE id = :id
    """)
    /**
     * Sets the status to the fixed text 'Quotation Sent' along with the quotation fields.
     */
    suspend fun attachQuotation(
        id: Long,
        quotationNumber: String,
        quotationAmount: Double,
        quotationNotes: String,
        timestamp: Long = System.currentTimeMillis()
    )

    /**
     * The query is wrapped in % wildcards, so any % or _ it contains also acts as a wildcard, and
     * SQLite LIKE ignores ASCII case. An empty query matches every live row in which at least one
     * searched column is non-null.
     */
    @Query("""
        SELECT * FROM enquiries 
        WHERE (contact_name LIKE '%' || :query || '%' 
           OR phone_number LIKE '%' || :query || '%' 
           OR product_name LIKE '%' || :query || '%'
           OR request_details LIKE '%' || :query || '%'
           OR quotation_number LIKE '%' || :query || '%')
        AND is_deleted = 0
        ORDER BY updated_at DESC
    """)
    fun searchEnquiries(query: String): Flow<List<EnquiryEntity>>
}
