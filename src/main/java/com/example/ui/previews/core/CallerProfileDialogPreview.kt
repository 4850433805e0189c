/*
 * Previews CallerProfileDialog for the first fixture call log, with two community comments on the
 * same target number. One comment is a verified, green 5-star entry and the other an unverified
 * 4-star entry, so both styles render. The user is a non-admin with the floating bubble enabled,
 * and every callback is a no-op.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.data.model.PhoneCommentEntity
import com.example.ui.previews.PreviewTheme
import com.example.ui.components.CallerProfileDialog
import com.example.ui.previews.PreviewFixtures

// ============================================================================
// "Caller & Reports" dialog preview (CORE)
//
// CallerProfileDialog is driven by its explicit params.
// ============================================================================

/** A couple of community comments so the reports section renders. */
private val coreComments = listOf(
    PhoneCommentEntity(
        id = 41L,
        phone = "+919876543210",
        rating = 5f,
        comment = "Reached the right desk on the first try and was helped straight away.",
        authorName = "Verified User",
        timestamp = 1763433600000L,
        isVerifiedUser = true
    ),
    PhoneCommentEntity(
        id = 42L,
        phone = "+919876543210",
        rating = 4f,
        comment = "It took two calls to get through, but the person was polite about it.",
        authorName = "Community User",
        timestamp = 1763260800000L,
        isVerifiedUser = false
    )
)

@Preview(name = "Caller & Reports", group = "*")
@Composable
fun CallerProfileDialogPreview() = PreviewTheme {
    // The first fixture call, with no AI summary yet.
    CallerProfileDialog(
        callLog = PreviewFixtures.sampleCallLogs.first(),
        providedAiSummary = null,
        isSummarizing = false,
        comments = coreComments,
        currentUser = "preview-user",
        lastFetchedSyncMillis = System.currentTimeMillis() - (2 * 3_600_000L),
        isAdmin = false,
        floatingBubbleEnabled = true,
        onDismiss = {},
        onDeleteComment = { },
        onPostComment = { _, _, _ -> },
        onCallBack = { _, _ -> }
    )
}
