/*
 * Sign-up and sign-in against the backend stand-in through SessionAuthManager: a new user signs
 * up, signs in again with the same password and holds a session the backend confirms; a wrong
 * password opens none.
 */
package com.example.standin

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.util.SessionAuthManager
import com.example.util.signupWithEmailAndPassword
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountStandInTest {
    @get:Rule val stand = StandInBackendRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun login(identifier: String, password: String): Pair<Boolean, String> = runBlocking {
        val done = CompletableDeferred<Pair<Boolean, String>>()
        SessionAuthManager.login(identifier, password, context) { ok, message -> done.complete(ok to message) }
        withTimeout(20_000) { done.await() }
    }

    @Test
    fun signUpThenSignInGivesAVerifiedSession() = runBlocking {
        var signedUp = false
        SessionAuthManager.signupWithEmailAndPassword("Asha Rao", "+91 98765 43210", "asha@example.org", "secret-1", context) { ok, _ ->
            signedUp = ok
        }
        assertTrue(signedUp)
        SessionAuthManager._currentUser.value = null

        assertFalse(login("asha@example.org", "wrong-password").first)
        assertTrue(login("asha@example.org", "secret-1").first)
        val user = SessionAuthManager.currentUser.value!!
        assertEquals("Asha Rao", user.displayName)
        assertTrue(SessionAuthManager.verifyCloudSession(user.authToken))
    }
}
