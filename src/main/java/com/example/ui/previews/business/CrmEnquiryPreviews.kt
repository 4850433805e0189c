/*
 * Shows the CRM enquiry and networking tabs and their dialogs inside PreviewTheme for the Compose
 * preview pane, using sample data from previewViewModel, previewEnquiry and previewNetworking.
 * Dialog previews that keep their own show flag start visible and hide when dismissed or saved;
 * the others pass no-op lambdas.
 */
package com.example.ui.previews.business

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme

@Preview
@Composable
fun CrmEnquiriesTabPreview() {
    PreviewTheme { CrmEnquiriesTab(vm = previewViewModel(), onBack = {}) }
}

@Preview
@Composable
fun CrmAddEnquiryDialogPreview() {
    PreviewTheme {
        // remember keeps the flag across recompositions, so once dismissed the dialog stays hidden
        // instead of reopening.
        var showAdd by remember { mutableStateOf(true) }
        if (showAdd) CrmAddEnquiryDialog(onDismiss = { showAdd = false }, onSave = { _, _, _ -> showAdd = false })
    }
}

// ─── Enquiries: Contact Pipeline Dialog ─────────

@Preview
@Composable
fun CrmContactPipelineDialogPreview() {
    PreviewTheme {
        var show by remember { mutableStateOf(true) }
        // The status color is a fixed literal, not one derived from the sample enquiry.
        if (show) CrmContactPipelineDialog(entry = previewEnquiry(), statusColor = Color(0xFFFF9800), onDismiss = { show = false }, onUpdate = { _, _, _ -> show = false })
    }
}

// ─── Tab Preview ─────────────────────────────────────────

@Preview
@Composable
fun CrmNetworkingTabPreview() {
    PreviewTheme { CrmNetworkingTab(vm = previewViewModel(), onBack = {}) }
}

@Preview
@Composable
fun CrmAddNetworkingDialogPreview() {
    // With no-op callbacks this dialog can never close in the preview.
    PreviewTheme { CrmAddNetworkingDialog(onDismiss = {}, onSave = { _, _, _ -> }) }
}

@Preview
@Composable
fun CrmEditNetworkingDialogPreview() {
    PreviewTheme { CrmEditNetworkingDialog(entry = previewNetworking(), onDismiss = {}, onSave = { _, _, _ -> }) }
}

@Preview
@Composable
fun CrmWorkModeDialogPreview() {
    PreviewTheme {
        var show by remember { mutableStateOf(true) }
        // Any selection closes the dialog; the chosen mode is ignored.
        if (show) CrmWorkModeDialog(onDismiss = { show = false }, onSelect = { show = false })
    }
}
