/*
 * Renders the in-call controls for an active call carrying a sample business lead, once in light
 * and once in dark theme. Every callback is an empty lambda, so buttons do nothing in preview. Both
 * call previews share one lead value, so the theme is their only difference.
 */
package com.example.ui.previews.ai

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.example.data.model.BusinessContactEntity
import com.example.ui.call.CallState
import com.example.ui.call.InCallControls
import com.example.ui.call.ShellyCall
import com.example.ui.previews.PreviewTheme

// ─── Business lead badge on the call screen ──────────────────────────────
//
// These previews render the call controls with a sample business lead in
// light and dark theme.

private val sampleBusinessLead = BusinessContactEntity(
    phone = "+919812345670",
    name = "Sample Customer",
    company = "Sample Textiles",
    role = "Store Manager",
    isBusinessContact = true,
    leadStatus = "HOT",
    leadValue = 125_000.0,
    tags = "#Priority, #FollowUp",
    notes = "Asked for a quotation for the second shop.",
    lastContactedTimestamp = 1_763_520_000_000L)

@Preview(showBackground = true, name = "Call screen · HOT lead badge")
@Composable
fun CallScreenBusinessLeadBadgePreview() {
    PreviewTheme {
        // The state is Active with a ShellyCall built from a fixed id. businessLead passes the
        // sample whose urgencyTag is HOT, which is the badge the preview name refers to.
        InCallControls(
            callState = CallState.Active(ShellyCall(id = "preview")),
            color = Color(0xFFEF5350),
            onAnswer = {},
            onHangUp = {},
            onMute = {},
            onSpeaker = {},
            businessLead = sampleBusinessLead
        )
    }
}

@Preview(showBackground = true, name = "Call screen · HOT lead badge · dark")
@Composable
fun CallScreenBusinessLeadBadgeDarkPreview() {
    // These arguments match the light preview exactly, and only darkTheme is set, so themeMode
    // resolves to "DARK".
    PreviewTheme(darkTheme = true) {
        InCallControls(
            callState = CallState.Active(ShellyCall(id = "preview")),
            color = Color(0xFFEF5350),
            onAnswer = {},
            onHangUp = {},
            onMute = {},
            onSpeaker = {},
            businessLead = sampleBusinessLead
        )
    }
}
