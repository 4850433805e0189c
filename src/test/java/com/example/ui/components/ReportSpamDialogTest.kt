/*
 * The spam-report form hands the number, name, chosen kind and note to its onSubmit, in the order
 * WhoCallerRepository.reportSpam takes them, and will not submit a number too short to reach.
 */
package com.example.ui.components

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportSpamDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun submitsTheReportForTheNumber() {
        var submitted: List<Any?>? = null
        compose.setContent {
            ReportSpamDialog(
                initialPhone = "12345",
                onDismiss = {},
                onSubmit = { phone, name, category, comment -> submitted = listOf(phone, name, category, comment) },
            )
        }
        compose.onNodeWithText("Submit Report").assertIsNotEnabled()
        compose.onNodeWithTag(REPORT_SPAM_PHONE_TAG).performTextClearance()
        compose.onNodeWithTag(REPORT_SPAM_PHONE_TAG).performTextInput(" +91 90000 12345 ")
        compose.onNodeWithText("Scam").performClick()
        compose.onNodeWithTag(REPORT_SPAM_DETAILS_TAG).performTextInput("Asked for my bank OTP")
        compose.onNodeWithText("Submit Report").assertIsEnabled().performScrollTo().performClick()
        assertEquals(listOf("+91 90000 12345", null, "Scam", "Asked for my bank OTP"), submitted)
    }
}
