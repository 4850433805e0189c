/*
 * Turns a PIN string read from storage into an encoded form and returns it. Already-encoded values
 * pass through unchanged. A blank or invalid value is replaced by the hash of a new random PIN,
 * which is returned but not stored here. A valid plaintext PIN is hashed and then written to
 * SharedPreferences, the parental link row and the DataStore.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.edit
import kotlin.coroutines.cancellation.CancellationException

import com.example.util.SafeLog

private class NormaliseStoredPin(
    private val stored: String?,
    private val repository: ParentalPreferencesRepository
) {
    suspend fun run(): String {
        if (stored.isNullOrBlank()) {
            val tempPin = ParentalPreferencesRepository.generateRandomPin()
            return ParentalPreferencesRepository.hashPin(tempPin)
        }
        // Already encoded — return as-is
        if (ParentalPreferencesRepository.isEncodedPin(stored)) {
            return stored
        }
        if (!repository.isValidUserPin(stored)) {
            val fallbackPin = ParentalPreferencesRepository.generateRandomPin()
            return ParentalPreferencesRepository.hashPin(fallbackPin)
        }
        // Plaintext PIN: upgrade it to the hashed form in place
        val hashed = ParentalPreferencesRepository.hashPin(stored)
        // This write uses apply() and comes first, so the SharedPreferences copy is updated even
        // if the later writes throw.
        repository.sharedPrefs.edit().putString("parental_parent_pin", hashed).apply()
        try {
            val currentLink = repository.parentalDao.getParentalLink()
            if (currentLink != null && currentLink.parentPin != hashed) {
                val updatedLink = currentLink.copy(
                    parentPin = hashed,
                    updatedAt = System.currentTimeMillis()
                )
                repository.parentalDao.insertOrUpdateParentalLink(updatedLink)
            }
        } catch (t: Throwable) {
            SafeLog.e("ParentalPrefs", "PIN upgrade failed: ${t.javaClass.simpleName}")
        }
        // Each later store has its own try block, so a failure in one still lets the other run and
        // the hash be returned.
        try {
            val dataStore = repository.context.parentalDataStore
            dataStore.edit { WriteHashedPin(hashed).invoke(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SafeLog.e("ParentalPrefs", "PIN upgrade failed: ${t.javaClass.simpleName}")
        }
        return hashed
    }

}
