/*
 * Renders design-time previews of the staff supervision dialogs, each wrapped in PreviewTheme,
 * with no-op callbacks, so nothing persists between interactions.
 */
package com.example.ui.previews.business

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.EditDeviceDialog
import com.example.ui.screens.EditGoalsDialog
import com.example.ui.screens.LogSaleDialog
import com.example.ui.screens.PairDeviceDialog

// ============================================================================
// Staff supervision dialogs (BUSINESS)
//
// Dialogs are driven only by their explicit params.
// ============================================================================

// ── Dialogs ──────────────────────────────────────────────────────────────────

@Preview(name = "Log Sale Quick Add (STAFF)", group = "*")
@Composable
fun StaffLogSaleDialogPreview() = PreviewTheme {
    // The member values are those of the sample staff member "staff-1". onLogSale takes six
    // arguments and ignores all of them, so submitting a sale in the preview has no effect.
    LogSaleDialog(
        designation = "Receptionist",
        displayNumber = "+919812345678",
        ratePerAdmit = 150.0,
        onLogSale = { _, _, _, _, _, _ -> },
        onDismiss = {}
    )
}

@Preview(name = "Edit Goals (STAFF)", group = "*")
@Composable
fun StaffEditGoalsDialogPreview() = PreviewTheme {
    EditGoalsDialog(
        staff = BusinessPreviewData.staffDevices.first(),
        onDismiss = {},
        onSave = {}
    )
}

@Preview(name = "Edit Device Details (STAFF)", group = "*")
@Composable
fun StaffEditDeviceDialogPreview() = PreviewTheme {
    EditDeviceDialog(
        currentName = "Reception Phone",
        staffId = "staff-1",
        onDismiss = {},
        onSave = { _, _ -> }
    )
}

@Preview(name = "Read Pairing Token (STAFF)", group = "*")
@Composable
fun StaffPairDeviceDialogPreview() = PreviewTheme {
    // The token is the sample staff member's pairing token.
    PairDeviceDialog(
        pairingToken = "PAIR-XYZ-1234",
        onDismiss = {}
    )
}
