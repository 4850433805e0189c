/*
 * Exposes sign-in attempt records through the DAO from the shared database, with an optional photo
 * and note attached to each. Callers watch all, failed or succeeded attempts as flows. They record
 * an attempt and keep the returned Long to attach photos, edit notes, look up or delete it later.
 */
package com.example.data.repository

import android.content.Context

import com.example.data.dao.SignInAttemptDao
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.SignInAttemptEntity

import kotlinx.coroutines.flow.Flow

class SignInAttemptRepository(
    private val dao: SignInAttemptDao,
) {

    fun observeAll(): Flow<List<SignInAttemptEntity>> = dao.observeAll()

    fun observeFailed(): Flow<List<SignInAttemptEntity>> = dao.observeFailed()

    fun observeSucceeded(): Flow<List<SignInAttemptEntity>> = dao.observeSucceeded()

    /**
     * The Long from the DAO insert is the id that the other methods take.
     */
    suspend fun record(attempt: SignInAttemptEntity): Long = dao.insert(attempt)

    /**
     * The note defaults to an empty string when only a photo path is given.
     */
    suspend fun attachPhoto(id: Long, photoPath: String, photoNote: String = "") {
        dao.attachPhoto(id, photoPath, photoNote)
    }

    suspend fun setPhotoNote(id: Long, photoNote: String) {
        dao.setPhotoNote(id, photoNote)
    }

    suspend fun findById(id: Long): SignInAttemptEntity? = dao.findById(id)

    suspend fun delete(id: Long) {
        dao.deleteById(id)
    }

    suspend fun deleteAll() {
        dao.deleteAll()
    }

    companion object {
        /**
         * Builds the repository on the DAO from the database returned by
         * WhoCallerDatabase.getDatabase.
         */
        fun create(context: Context): SignInAttemptRepository {
            val dao = WhoCallerDatabase.getDatabase(context).signInAttemptDao()
            return SignInAttemptRepository(dao)
        }
    }
}
