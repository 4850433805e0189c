/*
 * Shows the CRM enquiry and networking tabs and their dialogs inside PreviewTheme for the Compose
 * preview pane, using the sample data of BusinessPreviewData.
 * Dialog previews that keep their own show flag start visible and hide when dismissed or saved;
 * the others pass no-op lambdas.
 */
package com.example.ui.previews.business

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.AddEnquiryDialog
import com.example.ui.screens.AddNetworkingContactDialog
import com.example.ui.screens.BusinessModeConsentDialog
import com.example.ui.screens.BusinessNetworkingSubTab
import com.example.ui.screens.ContactFullPipelineViewerDialog
import com.example.ui.screens.EditNetworkingContactDialog
import com.example.ui.screens.EnquiriesSubTab

@Preview
@Composable
fun CrmEnquiriesTabPreview() {
    PreviewTheme {
        EnquiriesSubTab(
            enquiries = BusinessPreviewData.enquiries, activeOrgId = "", onStageChange = {}, onAddInteraction = {},
            onUpdateEnquiry = { _, _ -> }, onDeleteEnquiry = {}, onOpenCrmHub = {}, onSendMessage = {}, onContactPerson = {}
        )
    }
}

@Preview
@Composable
fun CrmAddEnquiryDialogPreview() {
    PreviewTheme {
        // remember keeps the flag across recompositions, so once dismissed the dialog stays hidden
        // instead of reopening.
        var showAdd by remember { mutableStateOf(true) }
        if (showAdd) AddEnquiryDialog(
            contactId = "+919000000801", contactName = "Sunrise Hospital", defaultMode = "CALL",
            onDismiss = { showAdd = false }, onAdd = { _, _, _, _, _, _, _ -> showAdd = false }
        )
    }
}

// ─── Enquiries: Contact Pipeline Dialog ─────────

@Preview
@Composable
fun CrmContactPipelineDialogPreview() {
    PreviewTheme {
        var show by remember { mutableStateOf(true) }
        if (show) ContactFullPipelineViewerDialog(
            contact = BusinessPreviewData.leads.first(), enquiries = BusinessPreviewData.enquiries, onDismiss = { show = false },
            onSetContactStage = { show = false }, onNavigateToEnquiries = { _, _ -> }, onNavigateToCampaigns = { _, _ -> }
        )
    }
}

// ─── Tab Preview ─────────────────────────────────────────

@Preview
@Composable
fun CrmNetworkingTabPreview() {
    PreviewTheme {
        BusinessNetworkingSubTab(
            networkingContacts = BusinessPreviewData.networkingContacts, activeOrgId = "", onAddNetworkingContact = {},
            onToggleUnlock = {}, onUnlock = {}, onRevoke = { _, _ -> }, onSetStage = {}, onEdit = {}, onDelete = {}
        )
    }
}

@Preview
@Composable
fun CrmAddNetworkingDialogPreview() {
    // With no-op callbacks this dialog can never close in the preview.
    PreviewTheme { AddNetworkingContactDialog(onDismiss = {}, onSave = { _, _, _, _, _, _ -> }) }
}

@Preview
@Composable
fun CrmEditNetworkingDialogPreview() {
    PreviewTheme { EditNetworkingContactDialog(targetContact = BusinessPreviewData.networkingContacts.first(), onDismiss = {}, onUpdate = {}) }
}

@Preview
@Composable
fun CrmWorkModeDialogPreview() {
    PreviewTheme {
        var show by remember { mutableStateOf(true) }
        // Any choice closes the dialog.
        if (show) BusinessModeConsentDialog(
            activeOrgId = "ORG", activeOrgRole = "OWNER",
            onConfirm = { show = false }, onDismiss = { show = false }, onRevoke = { show = false }
        )
    }
}
