/*
 * Previews the full-screen incoming marketplace request dialog, using one hand-built open request
 * that has no claimer or resolver.
 */
package com.example.ui.previews.system

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.FullScreenIncomingRequestDialog
import com.example.ui.screens.MarketplaceRequestItem

/** Sample open marketplace request used by the incoming-request preview. */
private val sampleIncomingRequest = MarketplaceRequestItem(
	requestId = "preview-request-001",
	requesterPhone = "+15550100001",
	requesterName = "Sample Buyer",
	serviceQuery = "Deep-cleaning of a two-bedroom flat",
	category = "Home Services",
	status = "OPEN",
	acceptedByPhone = "",
	acceptedByName = "",
	crmStage = "LEAD",
	distanceKm = 1.8,
	timeAgo = "Just now",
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

/*
 * Holds one composable lambda that draws the incoming request dialog from shared sample data, with
 * all three callbacks empty.
 */
internal object ComposableSingletonsSystemMarketplacePreviewsKt {
  internal val fullScreenIncomingRequestDialog: @Composable () -> Unit = {
    FullScreenIncomingRequestDialog(sampleIncomingRequest, "", "", false, {}, {}, {});
  }
}
