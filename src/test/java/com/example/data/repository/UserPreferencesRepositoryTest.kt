/*
 * A profile setting written through UserPreferencesRepository is read back by a later instance,
 * through both the flow the screens collect and the synchronous read the call screens use. Mail
 * passwords are kept in the vault's encrypted store, not in a plain preferences file.
 */
package com.example.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.testutil.FreshInstall
import com.example.util.SecurePreferencesVault
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPreferencesRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun plainVault() = FreshInstall.reset()

    @Test
    fun profileNameIsKeptForTheNextReader() = runBlocking {
        UserPreferencesRepository(context).setUserProfileName("Asha Rao")

        val later = UserPreferencesRepository(context)
        assertEquals("Asha Rao", later.userProfileName.first())
        assertEquals("Asha Rao", later.getUserProfileNameSync())
    }

    @Test
    fun mailPasswordsStayOutOfPlainPreferences() = runBlocking {
        // Robolectric has no key store: the vault's store stands in as a plain file of its own.
        FreshInstall.reset()
        SecurePreferencesVault::class.java.getDeclaredField("storeOpener").apply { isAccessible = true }
            .set(null, { c: Context, name: String -> c.getSharedPreferences("vault-$name", Context.MODE_PRIVATE) })
        UserPreferencesRepository(context).setImapPassword("imap-secret")
        UserPreferencesRepository(context).setSmtpPassword("smtp-secret")

        assertEquals("imap-secret", UserPreferencesRepository(context).getImapPasswordSync())
        assertTrue(context.getSharedPreferences("venom_mail_prefs", Context.MODE_PRIVATE).all.isEmpty())
    }
}
