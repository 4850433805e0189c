/*
 * The rating sheet hands the chosen stars and the trimmed comment to its onSubmit, and asks for a
 * star before it lets the rating go.
 */
package com.example.ui.components

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallerRatingDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun savesTheStarsAndComment() {
        var saved: Pair<Float, String>? = null
        var closed = false
        compose.setContent {
            CallerRatingDialog(
                phone = "+919000000802",
                callerName = "City Dental Clinic",
                onDismiss = { closed = true },
                onSubmit = { rating, comment -> saved = rating to comment },
            )
        }
        compose.onNodeWithText("Submit Rating").assertIsNotEnabled()
        compose.onNodeWithTag("caller_rating_star_4").performClick()
        compose.onNodeWithTag(CALLER_RATING_COMMENT_TAG).performTextInput("  Booked my appointment quickly ")
        compose.onNodeWithText("Submit Rating").performClick()
        assertEquals(4f to "Booked my appointment quickly", saved)
        assertEquals(true, closed)
    }
}
