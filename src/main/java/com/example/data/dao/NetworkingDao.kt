/*
 * Reads and writes networking contact rows through Room. Flow queries re-emit when the table
 * changes, and the suspend reads return a single result. Phone is the matching key for the upsert
 * helpers even though id is the row key: they look up a row by phone, then either insert a new row
 * or update the found row under its existing id.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.NetworkingContactEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface NetworkingDao {
    @Query("SELECT * FROM networking_contacts ORDER BY name ASC")
    fun getAllNetworkingContacts(): Flow<List<NetworkingContactEntity>>

    @Query("SELECT * FROM networking_contacts ORDER BY name ASC")
    suspend fun getAllNetworkingContactsList(): List<NetworkingContactEntity>

    @Query("SELECT * FROM networking_contacts WHERE phone = :phone LIMIT 1")
    suspend fun getContactByPhone(phone: String): NetworkingContactEntity?

    @Query("SELECT * FROM networking_contacts WHERE category = :category ORDER BY name ASC")
    fun getContactsByCategory(category: String): Flow<List<NetworkingContactEntity>>

    /**
     * Matches rows whose name or phone contains query anywhere; an empty query matches every row,
     * and the results have no defined order.
     */
    @Query("SELECT * FROM networking_contacts WHERE name LIKE '%' || :query || '%' OR phone LIKE '%' || :query || '%'")
    fun searchNetworkingContacts(query: String): Flow<List<NetworkingContactEntity>>

    @Insert
    suspend fun insert(contact: NetworkingContactEntity): Long

    @Update
    suspend fun update(contact: NetworkingContactEntity)

    @Delete
    suspend fun delete(contact: NetworkingContactEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(contacts: List<NetworkingContactEntity>)

    @Query("DELETE FROM networking_contacts WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM networking_contacts WHERE phone = :phone")
    suspend fun deleteByPhone(phone: String)

    @Query("DELETE FROM networking_contacts")
    suspend fun clearAllNetworkingContacts()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertNetworkingContacts(contacts: List<NetworkingContactEntity>)

    /**
     * Keeps the lowest id in each phone group and deletes the others; for example, ids 3, 7 and 9
     * sharing one phone leave only row 3.
     */
    @Query("DELETE FROM networking_contacts WHERE id NOT IN (SELECT MIN(id) FROM networking_contacts GROUP BY phone)")
    suspend fun removeDuplicateNetworkingContacts()

    // Inserts the contact, or updates the existing row with the same phone number
    suspend fun upsertNetworkingContact(contact: NetworkingContactEntity): Long {
        val existing = getContactByPhone(contact.phone)
        return if (existing == null) {
            insert(contact)
        } else {
            // Update matches rows by primary key, so copying in the existing id makes it overwrite
            // that row rather than look for the incoming id.
            update(contact.copy(id = existing.id))
            existing.id
        }
    }

    @Insert
    suspend fun insertNetworkingContact(contact: NetworkingContactEntity): Long

    @Update
    suspend fun updateNetworkingContact(contact: NetworkingContactEntity)

    @Delete
    suspend fun deleteNetworkingContact(contact: NetworkingContactEntity)

    suspend fun upsertNetworkingContacts(contacts: List<NetworkingContactEntity>) {
        // Each contact is upserted on its own, outside any shared transaction, so a failure
        // partway leaves the earlier contacts already written.
        contacts.forEach { upsertNetworkingContact(it) }
    }

}
