/*
 * Room data-access interface for sign_in_attempts that inserts attempts and streams them newest
 * first, either all together or split by the succeeded flag. It can also attach a photo path and
 * note to one row, and delete one row or all of them.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.example.data.model.SignInAttemptEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface SignInAttemptDao {
    /**
     * Returns the new row's id, the value the id-based calls below take.
     */
    @Insert
    suspend fun insert(attempt: SignInAttemptEntity): Long

    @Query("SELECT * FROM sign_in_attempts ORDER BY happenedAt DESC")
    fun observeAll(): Flow<List<SignInAttemptEntity>>

    /**
     * succeeded is stored as 0 or 1; each Flow here emits again after any write to the table.
     */
    @Query("SELECT * FROM sign_in_attempts WHERE succeeded = 0 ORDER BY happenedAt DESC")
    fun observeFailed(): Flow<List<SignInAttemptEntity>>

    @Query("SELECT * FROM sign_in_attempts WHERE succeeded = 1 ORDER BY happenedAt DESC")
    fun observeSucceeded(): Flow<List<SignInAttemptEntity>>

    /**
     * An id with no matching row updates nothing and raises no error.
     */
    @Query("UPDATE sign_in_attempts SET photoPath = :photoPath, photoNote = :photoNote WHERE id = :id")
    suspend fun attachPhoto(id: Long, photoPath: String, photoNote: String)

    @Query("UPDATE sign_in_attempts SET photoNote = :photoNote WHERE id = :id")
    suspend fun setPhotoNote(id: Long, photoNote: String)

    @Query("DELETE FROM sign_in_attempts WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("DELETE FROM sign_in_attempts")
    suspend fun deleteAll()

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM sign_in_attempts WHERE id = :id LIMIT 1")
    suspend fun findById(id: Long): SignInAttemptEntity?
}
