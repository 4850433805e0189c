/*
 * Keeps the public or private choice for the email and phone contact details in a preferences
 * DataStore and exposes each one as a flow of SocialContactVisibility. All reads go through one
 * shared flow that turns read IOExceptions into empty preferences, so a missing or unreadable
 * value reads as private. The first instance made in the process also starts a collector that
 * copies both choices into SocialVisibilityMemory, which the cached getters return without
 * suspending. Writes store the choice's isPublic flag, and save failures are logged rather than
 * thrown.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import com.example.util.SafeLog
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Stores whether the email and phone contact details are public. A detail counts
// as public only when a public choice is stored; otherwise it is private.
class SocialProfileVisibilityRepository(context: Context) {

    private val store: DataStore<Preferences> =
        context.applicationContext.socialProfileVisibilityDataStore

    /**
     * Only an IOException becomes empty preferences, after which the flow completes; any other
     * failure still reaches the collectors.
     */
    private val storedChoices: Flow<Preferences> = store.data.catch { failure ->
        if (failure is IOException) {
            SafeLog.w(TAG, "Could not read the visibility choices", failure)
            emit(emptyPreferences())
        } else {
            throw failure
        }
    }

    /**
     * A stored false and an absent key both give PRIVATE, because only an exact true matches.
     */
    val emailVisibility: Flow<SocialContactVisibility> = storedChoices.map { preferences ->
        if (preferences[Keys.EMAIL_PUBLIC] == true) {
            SocialContactVisibility.PUBLIC
        } else {
            SocialContactVisibility.PRIVATE
        }
    }

    val phoneVisibility: Flow<SocialContactVisibility> = storedChoices.map { preferences ->
        if (preferences[Keys.PHONE_PUBLIC] == true) {
            SocialContactVisibility.PUBLIC
        } else {
            SocialContactVisibility.PRIVATE
        }
    }

    init {
        // Only the first instance in the process keeps the in-memory copy up to date.
        if (SocialVisibilityMemory.started.compareAndSet(false, true)) {
            // This mapping repeats the one in emailVisibility and phoneVisibility, so a change to
            // the rule must be made in both places.
            SocialVisibilityMemory.scope.launch {
                // storedChoices completes after a read failure, so collection starts again.
                while (isActive) {
                    storedChoices.collect { preferences ->
                        SocialVisibilityMemory.email =
                            if (preferences[Keys.EMAIL_PUBLIC] == true) {
                                SocialContactVisibility.PUBLIC
                            } else {
                                SocialContactVisibility.PRIVATE
                            }
                        SocialVisibilityMemory.phone =
                            if (preferences[Keys.PHONE_PUBLIC] == true) {
                                SocialContactVisibility.PUBLIC
                            } else {
                                SocialContactVisibility.PRIVATE
                            }
                    }
                    delay(1_000L)
                }
            }
        }
    }

    suspend fun setEmailVisibility(visibility: SocialContactVisibility) =
        write(Keys.EMAIL_PUBLIC, visibility)

    suspend fun setPhoneVisibility(visibility: SocialContactVisibility) =
        write(Keys.PHONE_PUBLIC, visibility)

    /**
     * Reads the stored value once and then stops collecting, unlike the cached getters, which
     * depend on the background collector having run.
     */
    suspend fun currentEmailVisibility(): SocialContactVisibility = emailVisibility.first()

    suspend fun currentPhoneVisibility(): SocialContactVisibility = phoneVisibility.first()

    fun cachedEmailVisibility(): SocialContactVisibility = SocialVisibilityMemory.email

    fun cachedPhoneVisibility(): SocialContactVisibility = SocialVisibilityMemory.phone

    private suspend fun write(
        key: Preferences.Key<Boolean>,
        visibility: SocialContactVisibility,
    ) {
        try {
            // For example, PUBLIC is stored as true under the given key.
            store.edit { preferences -> preferences[key] = visibility.isPublic }
        } catch (error: Exception) {
            // The error is swallowed, so callers cannot tell whether the choice was saved.
            SafeLog.w(TAG, "Could not save the visibility choice", error)
        }
    }

    private companion object {
        const val TAG = "SocialProfileVisibility"
    }

    private object Keys {
        /**
         * These names are the keys on disk, so renaming them makes existing choices read as
         * private.
         */
        val EMAIL_PUBLIC = booleanPreferencesKey("social_email_public")
        val PHONE_PUBLIC = booleanPreferencesKey("social_phone_public")
    }
}
