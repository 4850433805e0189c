/*
 * A profile setting written through UserPreferencesRepository is read back by a later instance,
 * through both the flow the screens collect and the synchronous read the call screens use.
 */
package com.example.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPreferencesRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun profileNameIsKeptForTheNextReader() = runBlocking {
        UserPreferencesRepository(context).setUserProfileName("Asha Rao")

        val later = UserPreferencesRepository(context)
        assertEquals("Asha Rao", later.userProfileName.first())
        assertEquals("Asha Rao", later.getUserProfileNameSync())
    }
}
