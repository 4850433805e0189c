/*
 * The business pipeline's "new enquiry" dialog hands what was typed to its onAdd, and will not
 * save an enquiry without a title.
 */
package com.example.ui.screens

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddEnquiryDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun savesTheTypedEnquiryForTheContact() {
        var saved: List<Any>? = null
        compose.setContent {
            AddEnquiryDialog(
                contactId = "+919000000801",
                contactName = "Sunrise Hospital",
                defaultMode = "CALL",
                onDismiss = {},
                onAdd = { title, requirement, budget, source, phone, name, company ->
                    saved = listOf(title, requirement, budget, source, phone, name, company)
                },
            )
        }
        compose.onNodeWithText("Save enquiry").assertIsNotEnabled()
        compose.onNodeWithText("Enquiry title").performTextInput("MRI service contract")
        compose.onNodeWithText("Budget").performTextInput("45000")
        compose.onNodeWithText("Mail Enquiry").performScrollTo().performClick()
        compose.onNodeWithText("Save enquiry").performClick()
        assertEquals(
            listOf("MRI service contract", "", 45000.0, "MAIL", "+919000000801", "Sunrise Hospital", ""),
            saved,
        )
    }
}
