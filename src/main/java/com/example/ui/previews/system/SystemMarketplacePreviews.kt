/*
 * Previews the full-screen incoming marketplace request dialog, using one hand-built open request
 * that has no claimer or resolver.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.MarketplaceRequestItem

/** Sample open marketplace request used by the incoming-request preview. */
private val sampleIncomingRequest = MarketplaceRequestItem(
	id = "preview-request-001",
	buyerUserId = "+15550100001",
	buyerName = "Sample Buyer",
	query = "Deep-cleaning of a two-bedroom flat",
	sector = "Home Services",
	status = "OPEN",
	claimedBy = "",
	claimedByName = "",
	resolvedBy = "",
	permissionGeo = "LEAD",
	distanceKm = 1.8,
	relayedAtIso = "Just now",
)

/** The incoming-request dialog in coordinator mode. */
@Preview(name = "86 · Incoming Marketplace Request (Consent)", showBackground = true)
@Composable
fun FullScreenIncomingRequestDialogPreview() = PreviewTheme {
	// The current device id differs from the request's buyerUserId and isCoordinatorMode is true,
	// so the dialog is seen by a coordinator who is not the buyer. The claim, reject and dismiss
	// callbacks do nothing.
	FullScreenIncomingRequestDialog(
		interceptedRequest = sampleIncomingRequest,
		currentDeviceId = "+15550100002",
		currentUserName = "Sample Coordinator",
		isCoordinatorMode = true,
		onDismiss = {},
		onClaim = {},
		onResolveReject = {},
	)
}
