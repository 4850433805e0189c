/*
 * "Who is checking my phone": refused sign-ins are listed (successful ones are not), and removing
 * an opened attempt deletes its record.
 */
package com.example.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.SignInAttemptEntity
import com.example.data.repository.SignInAttemptRepository
import com.example.security.SignInAttemptReason
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhoCheckingMyPhoneScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun refusedSignInsAreListedAndCanBeRemoved() {
        val repository = SignInAttemptRepository.create(app)
        runBlocking {
            repository.record(SignInAttemptEntity(identifier = "intruder@mail.test", identifierKind = "EMAIL", succeeded = false, reason = SignInAttemptReason.WRONG_PASSWORD))
            repository.record(SignInAttemptEntity(identifier = "owner@mail.test", identifierKind = "EMAIL", succeeded = true, reason = SignInAttemptReason.SUCCEEDED))
        }
        compose.setContent { WhoCheckingMyPhoneScreen(onBack = {}) }

        compose.waitUntil(5_000) { compose.onAllNodesWithText("intruder@mail.test").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("The password was not right").assertExists()
        compose.onNodeWithText("owner@mail.test").assertDoesNotExist()

        compose.onNodeWithText("intruder@mail.test").performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(5_000) { runBlocking { repository.observeFailed().first().isEmpty() } }
    }
}
