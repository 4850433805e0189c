/*
 * Renders the messages screen as an inbox and as one open conversation, both from the same four
 * SmsEntity rows and the fixture callers. The conversation preview differs only by initialPhone,
 * the thread it opens on.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.data.model.SmsEntity
import com.example.ui.previews.PreviewFixtures
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.MessagesScreen

// ── Messages ────────────────────────────────────────────────────────────

/** Inbox list with no per-thread risk, legitimacy, judgments or OTP confidence. */
@Preview(name = "Messages — inbox", group = "Messages")
@Composable
fun MessagesScreenPreview() {
    PreviewTheme {
        MessagesScreen(
            messages = coreMessages,
            callers = PreviewFixtures.callerMap,
            onSendMessage = { _, _, _ -> },
            onCallClick = { _, _ -> },
        )
    }
}

/** One open conversation — a received bubble beside a sent one. */
@Preview(name = "Messages — open conversation", group = "Messages")
@Composable
fun MessagesScreenConversationPreview() {
    PreviewTheme {
        MessagesScreen(
            messages = coreMessages,
            callers = PreviewFixtures.callerMap,
            initialPhone = "+919876543210",
            onSendMessage = { _, _, _ -> },
            onCallClick = { _, _ -> },
        )
    }
}

/**
 * SmsEntity fields are positional here, so their order must match the constructor. The timestamps
 * are seconds scaled to milliseconds by the _000 suffix. Rows 31 and 32 are 180 seconds apart
 * (1763519880 − 1763519700), which keeps the reply after the question. The hospital and code
 * threads carry earlier times. Only row 34 uses 2 as its last argument.
 */
private val coreMessages = listOf(
    SmsEntity(
        31L, "+919876543210", "Are we still on for Saturday?",
        1763519700_000L, true, false, "Aarav Sharma", 1,
    ),
    SmsEntity(
        32L, "+919876543210", "Yes, ten o'clock works for me.",
        1763519880_000L, false, true, null, 1,
    ),
    SmsEntity(
        33L, "+919812345678", "Your appointment is confirmed for tomorrow at 9:30 in the morning.",
        1763509200_000L, true, true, "Sunrise Hospital", 1,
    ),
    SmsEntity(
        34L, "+919700000050", "Your one time code is 482913. Please do not share it with anyone.",
        1763494800_000L, true, false, null, 2,
    ),
)

/*
 * Renders MessagesScreen over the shared messages and the sample caller map, with no-op send and
 * spam-report callbacks.
 */
@Composable
fun MessagesScreenPreview1() {
    val data = coreMessages
    val callers = PreviewFixtures.callerMap

    MessagesScreen(
        messages = data,
        callers = callers,
        onSendMessage = { _, _, _ -> },
        onCallClick = { _, _ -> }
    )
}

@Composable
fun MessagesScreenPreview2() {
    val data = coreMessages
    val callers = PreviewFixtures.callerMap

    MessagesScreen(
        messages = data,
        callers = callers,
        initialPhone = "+919876543210",
        onSendMessage = { _, _, _ -> },
        onCallClick = { _, _ -> }
    )
}
