/*
 * Previews CallerProfileDialog for the first entry in callLogs, with two community comments on the
 * same target number. One comment is a verified, green 5-star entry and the other an unverified
 * 4-star entry, so both styles render. The user is a non-admin with the floating bubble enabled,
 * and every callback is a no-op.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.data.model.PhoneCommentEntity
import com.example.ui.previews.PreviewTheme

// ============================================================================
// "Caller & Reports" dialog preview (CORE)
//
// CallerProfileDialog is driven by its explicit params.
// ============================================================================

/** A couple of community comments so the reports section renders. */
private val coreComments = listOf(
    PhoneCommentEntity(
        id = 41L,
        targetNumber = "+919876543210",
        rating = 5f,
        comment = "Reached the right desk on the first try and was helped straight away.",
        senderLabel = "Verified User",
        timestamp = 1763433600000L,
        isVerifiedGreen = true
    ),
    PhoneCommentEntity(
        id = 42L,
        targetNumber = "+919876543210",
        rating = 4f,
        comment = "It took two calls to get through, but the person was polite about it.",
        senderLabel = "Community User",
        timestamp = 1763260800000L,
        isVerifiedGreen = false
    )
)

@Preview(name = "Caller & Reports", group = "*")
@Composable
fun CallerProfileDialogPreview() = PreviewTheme {
    // Both callLog and providedAiSummary come from callLogs.first(), so the summary shown matches
    // that log's own summary field.
    CallerProfileDialog(
        callLog = callLogs.first(),
        providedAiSummary = callLogs.first().summary,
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
