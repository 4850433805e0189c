/*
 * Renders design-time previews of the marketplace, request and app-tool screens, cards and dialog,
 * with every callback an empty lambda so interactions do nothing. The cards, dialog and web screen
 * read shared lists from BusinessPreviewData, so those lists must hold enough entries for the
 * indexes used here. Each preview stands alone, sharing no state and needing no call order.
 */
package com.example.ui.previews.business

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.example.ui.screens.MarketplaceScreen
import com.example.ui.screens.RequesterStatusCard
import com.example.ui.screens.ProviderOpportunityCard
import com.example.ui.screens.FullScreenIncomingRequestDialog
import com.example.ui.screens.WhatsAppDirectScreen
import com.example.ui.screens.WhatsAppStatusSaverScreen
import com.example.ui.screens.WhatsAppWebScreen
import com.example.ui.screens.WhoCallerAppsScreen

@Preview(showBackground = true)
@Composable
fun MarketplaceScreenPreview() {
    MarketplaceScreen(
        onApprove = {},
        onReject = {}
    )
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
    // Both theme arguments get "LIGHT", so only the light appearance is previewed.
    com.example.ui.screens.WhoCallerAppsScreen(
        onBack = {},
        currentTheme = "LIGHT",
        appTheme = "LIGHT"
    )
}

@Preview(showBackground = true)
@Composable
fun WhatsAppDirectScreenPreview() {
    com.example.ui.screens.WhatsAppDirectScreen(onBack = {})
}

@Preview(showBackground = true)
@Composable
fun WhatsAppStatusSaverScreenPreview() {
    com.example.ui.screens.WhatsAppStatusSaverScreen(onBack = {})
}

@Preview(showBackground = true)
@Composable
fun WhatsAppWebScreenPreview() {
    // The positional lambdas are empty callbacks, and the selected member comes from first(), so
    // parentalMembers must not be empty.
    com.example.ui.screens.WhatsAppWebScreen(
        {},
        {},
        parentalPinWhatsApp = "Sample Parent",
        parentalMembers = BusinessPreviewData.parentalMembers,
        selectedApprovedMember = BusinessPreviewData.parentalMembers.first(),
        familyWhatsAppCallLogs = BusinessPreviewData.familyWhatsAppCalls,
        {}
    )
}
