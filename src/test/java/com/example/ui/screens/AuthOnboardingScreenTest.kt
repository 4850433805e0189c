/*
 * Signing in on the onboarding screen writes each attempt down for "Who Checking My Phone": a
 * refused one (on a phone without a camera, with the no-photo note), and the one that goes through
 * as a success.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.db.WhoCallerDatabase
import com.example.security.SignInAttemptRecorder
import com.example.standin.StandInBackendRule
import com.example.testutil.FreshInstall
import com.example.util.SessionAuthManager
import com.example.util.signupWithEmailAndPassword
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthOnboardingScreenTest {
    @get:Rule val stand = StandInBackendRule()
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun closeDatabase() = FreshInstall.closeDatabase()

    @Test
    fun eachSignInIsWrittenDown() {
        runBlocking {
            SessionAuthManager.signupWithEmailAndPassword("Asha Rao", "+91 98765 43210", "asha@example.org", "secret-1", context) { _, _ -> }
        }
        SessionAuthManager._currentUser.value = null
        var signedIn = false
        compose.setContent { AuthOnboardingScreen(onDone = { signedIn = true }) }
        val attempts = { runBlocking { WhoCallerDatabase.getDatabase(context).signInAttemptDao().observeAll().first() } }

        compose.onNodeWithText("Registered Email Address").performTextInput("asha@example.org")
        compose.onNodeWithText("Password").performTextInput("wrong-password")
        compose.onNodeWithText("Sign In with Email & Password").performClick()
        compose.waitUntil(20_000) { attempts().any { it.photoNote == SignInAttemptRecorder.NO_PHOTO_NOTE } }
        val refused = attempts().single()
        assertEquals(listOf("asha@example.org", false), listOf(refused.identifier, refused.succeeded))

        compose.onNodeWithText("Password").performTextReplacement("secret-1")
        compose.onNodeWithText("Sign In with Email & Password").performClick()
        compose.waitUntil(20_000) { signedIn }
        assertEquals(listOf(false, true), attempts().sortedBy { it.id }.map { it.succeeded })
    }
}
