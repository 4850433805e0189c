/*
 * The backup consent dialog hands on the scope the person picks, and offers "Stop sharing" only
 * once a scope stands.
 */
package com.example.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.runtime.mutableStateOf
import com.example.data.repository.ContactsBackupConsentScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsCloudBackupConsentDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun choosesAScopeAndWithdrawsItLater() {
        val scope = mutableStateOf<ContactsBackupConsentScope?>(null)
        var stopped = false
        compose.setContent {
            ContactsCloudBackupConsentDialog(
                action = ContactsBackupConsentAction.MANUAL_BACKUP,
                currentScope = scope.value,
                onChoose = { scope.value = it },
                onStopSharing = { stopped = true },
                onDismiss = {},
            )
        }
        compose.onNodeWithText("Stop sharing and keep everything on this phone").assertDoesNotExist()
        compose.onNodeWithText("Back up contacts only").performClick()
        assertEquals(ContactsBackupConsentScope.CONTACTS, scope.value)
        compose.onNodeWithText("Stop sharing and keep everything on this phone").performClick()
        assertTrue(stopped)
    }
}
