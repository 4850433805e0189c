/*
 * The caller profile sheet posts a rated review for the logged number and offers deletion only of
 * the user's own reviews.
 */
package com.example.ui.components

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.data.model.CallLogEntity
import com.example.data.model.CallType
import com.example.data.model.PhoneCommentEntity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallerProfileDialogTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun postsARatedReviewAndDeletesOnlyOwnOnes() {
        var posted: Triple<String, Float, String>? = null
        val comments = listOf(
            PhoneCommentEntity(id = 1, phone = "+919000000811", rating = 1f, comment = "Loan offers", authorName = "Asha"),
            PhoneCommentEntity(id = 2, phone = "+919000000811", rating = 2f, comment = "Pushy sales", authorName = "Ravi"),
        )
        compose.setContent {
            CallerProfileDialog(
                callLog = CallLogEntity(phone = "+919000000811", callerName = "Quick Loans", callType = CallType.INCOMING),
                providedAiSummary = null,
                isSummarizing = false,
                comments = comments,
                currentUser = "Asha",
                lastFetchedSyncMillis = 0L,
                isAdmin = false,
                floatingBubbleEnabled = false,
                onDismiss = {},
                onDeleteComment = {},
                onPostComment = { phone, rating, text -> posted = Triple(phone, rating, text) },
                onCallBack = { _, _ -> },
            )
        }
        compose.onAllNodesWithContentDescription("Delete call log").assertCountEquals(1)
        compose.onNodeWithText("Update").assertIsNotEnabled()
        compose.onNodeWithTag("caller_profile_star_3").performScrollTo().performClick()
        compose.onNodeWithTag(CALLER_PROFILE_REVIEW_FIELD_TAG).performTextInput(" Keeps calling at night ")
        compose.onNodeWithText("Update").performScrollTo().performClick()
        assertEquals(Triple("+919000000811", 3f, "Keeps calling at night"), posted)
    }
}
