/*
 * Renders design-time previews of the marketplace, request and app-tool screens, cards and dialog,
 * with every callback an empty lambda so interactions do nothing. The cards, dialog and web screen
 * read shared lists from BusinessPreviewData, so those lists must hold enough entries for the
 * indexes used here. The WhatsApp Direct preview first writes a recents JSON string into
 * SharedPreferences, then composes the screen. Each preview stands alone, sharing no state and
 * needing no call order.
 */
package com.example.ui.previews.business

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.components.PersonalAppMenuActions
import com.example.ui.previews.PreviewTheme

import com.example.ui.screens.MarketplaceScreen
import com.example.ui.screens.RequesterStatusCard
import com.example.ui.screens.ProviderOpportunityCard
import com.example.ui.screens.FullScreenIncomingRequestDialog
import com.example.ui.screens.WhatsAppDirectScreen
import com.example.ui.screens.WhatsAppStatusSaverScreen
import com.example.ui.screens.WhatsAppWebScreen
import com.example.ui.screens.WhoCallerAppsScreen

/**
 * Preferences file name and key under which the preview recents JSON is written.
 */
private const val WHATSAPP_DIRECT_PREFS = "whatsapp_direct_prefs"
private const val WHATSAPP_DIRECT_RECENTS_KEY = "recents_history_json"

@Preview(showBackground = true)
@Composable
fun MarketplaceScreenPreview() {
    MarketplaceScreen(onBack = {})
}

@Preview(showBackground = true)
@Composable
fun RequesterStatusCardPreview() {
    // The full-size Surface gives the bare card a themed background to draw on.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Index 1 needs at least two marketplace requests, or the preview throws
        // IndexOutOfBoundsException.
        RequesterStatusCard(
            request = BusinessPreviewData.marketplaceRequests[1],
            {},
            {}
        )
    }
}

@Preview(showBackground = true)
@Composable
fun ProviderOpportunityCardPreview() {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // first() throws NoSuchElementException if marketplaceRequests is empty.
        ProviderOpportunityCard(
            request = BusinessPreviewData.marketplaceRequests.first(),
            {}
        )
    }
}

@Preview(showBackground = true)
@Composable
fun FullScreenIncomingRequestDialogPreview() {
    FullScreenIncomingRequestDialog(
        interceptedRequest = BusinessPreviewData.marketplaceRequests.first(),
        currentDeviceId = "", currentUserName = "", isCoordinatorMode = false,
        onClaim = {}, onResolveReject = {}, onDismiss = {}
    )
}

@Preview(showBackground = true)
@Composable
fun WhoCallerAppsScreenPreview() {
    // Every menu action is empty, so tapping an app does nothing.
    com.example.ui.screens.WhoCallerAppsScreen(
        actions = PersonalAppMenuActions(
            {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}
        ),
        onBack = {}
    )
}

// ── WhatsApp Direct preview — seeds stored recents before rendering ──────────
@Preview(name = "WhatsApp Direct – AX9 recents", showBackground = true, showSystemUi = true)
@Composable
fun WhatsAppDirectScreenPreview() {
    val context = LocalContext.current
    // Keyed on context, seeding runs once per context instead of on every recomposition.
    remember(context) {
        seedWhatsAppDirectRecents(context)
    }
    PreviewTheme { WhatsAppDirectScreen(onBack = {}) }
}

@Preview(showBackground = true)
@Composable
fun WhatsAppStatusSaverScreenPreview() {
    com.example.ui.screens.WhatsAppStatusSaverScreen(onBack = {})
}

@Preview(showBackground = true)
@Composable
fun WhatsAppWebScreenPreview() {
    // A parent PIN guards the screen and no PIN is accepted, so the preview stays on the PIN gate;
    // the callbacks are empty.
    com.example.ui.screens.WhatsAppWebScreen(
        parentPinRequired = true,
        isParentPinValid = { false },
        onSignOut = {},
        onBack = {}
    )
}

private fun seedWhatsAppDirectRecents(context: Context) {
    // commit() writes synchronously, so the value is stored before the screen below is composed;
    // each run overwrites any earlier value.
    context.getSharedPreferences(WHATSAPP_DIRECT_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(WHATSAPP_DIRECT_RECENTS_KEY, BusinessPreviewData.whatsappDirectRecentsJson)
        .commit()
}
