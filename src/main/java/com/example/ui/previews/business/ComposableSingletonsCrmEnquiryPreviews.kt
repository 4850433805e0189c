/*
 * Holds a set of composable lambdas that render the business CRM tabs and dialogs from fixed
 * sample data, with every user action wired to a callback that does nothing. Each lambda is kept
 * as an object property, so the same instance is reused every time it is composed. Two of them
 * place another lambda inside a full-size Surface painted with the theme's background color, which
 * gives the enquiries and networking tabs a filled backdrop. Every body builds remembered no-op
 * callbacks, then calls the target composable.
 */
package com.example.ui.previews.business

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.data.model.EnquiryEntity
import com.example.data.model.NetworkingContactEntity
import com.example.ui.screens.AddEnquiryDialog
import com.example.ui.screens.AddNetworkingContactDialog
import com.example.ui.screens.BusinessModeConsentDialog
import com.example.ui.screens.BusinessNetworkingSubTab
import com.example.ui.screens.ContactFullPipelineViewerDialog
import com.example.ui.screens.EditNetworkingContactDialog
import com.example.ui.screens.EnquiriesSubTab

object ComposableSingletonsCrmEnquiryPreviewsKt {
    /**
     * Renders the enquiries sub-tab from BusinessPreviewData.enquiries and serves as the content
     * of the Surface built in enquiriesSubTabOnSurface.
     */
    internal val enquiriesSubTab: @Composable () -> Unit = {
        // The sample list is handed to the tab exactly as stored; this lambda does not filter,
        // sort or copy it.
        val enquiries = BusinessPreviewData.enquiries
        // Action callbacks — no-ops
        val onStageChange: (String) -> Unit = remember { {  } }
        // Each remember call uses its own remembered slot, so these calls must keep the same
        // order in every composition or a slot would return a callback of a different type.
        val onAddInteraction: () -> Unit = remember { {  } }
        val onUpdateEnquiry: (EnquiryEntity, String) -> Unit = remember { { _, _ -> } }
        val onDeleteEnquiry: (EnquiryEntity) -> Unit = remember { {  } }
        val onOpenCrmHub: (EnquiryEntity) -> Unit = remember { {  } }
        val onSendMessage: (String) -> Unit = remember { {  } }
        val onContactPerson: (EnquiryEntity) -> Unit = remember { {  } }
        // Every callback here ignores its arguments, so changing a stage, updating or deleting
        // an enquiry, or sending a message in this rendering leaves the sample data unchanged.
        EnquiriesSubTab(
            enquiries = enquiries,
            activeOrgId = "",
            onStageChange = onStageChange,
            onAddInteraction = onAddInteraction,
            onUpdateEnquiry = onUpdateEnquiry,
            onDeleteEnquiry = onDeleteEnquiry,
            onOpenCrmHub = onOpenCrmHub,
            onSendMessage = onSendMessage,
            onContactPerson = onContactPerson
        )
    }

    /**
     * Wraps the enquiries tab lambda in a Surface that fills the available space and uses the
     * background color of the current MaterialTheme color scheme.
     */
    internal val enquiriesSubTabOnSurface: @Composable () -> Unit = {
        // The color scheme is read on each run, so a different enclosing MaterialTheme changes
        // the backdrop without any edit here.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = enquiriesSubTab
        )
    }

    /**
     * Shows AddEnquiryDialog for a fixed contact id and name, with CALL as the starting mode;
     * unlike the two tabs, it is not wrapped in a Surface.
     */
    internal val addEnquiryDialog: @Composable () -> Unit = {
        val onDismiss: () -> Unit = remember { {  } }
        val onAdd: (String, String, Double, String, String, String, String) -> Unit = remember { { _, _, _, _, _, _, _ -> } }
        AddEnquiryDialog(
            contactId = "+919000000801",
            contactName = "Sunrise Hospital",
            defaultMode = "CALL",
            onDismiss = onDismiss,
            onAdd = onAdd
        )
    }

    /**
     * Shows the full pipeline dialog for the first sample lead, together with the complete list of
     * sample enquiries.
     */
    internal val contactFullPipelineViewerDialog: @Composable () -> Unit = {
        val contact = BusinessPreviewData.leads.first()
        val enquiries = BusinessPreviewData.enquiries
        val onDismiss: () -> Unit = remember { {  } }
        val onSetContactStage: (String) -> Unit = remember { {  } }
        val onManageEnquiries: (String, String) -> Unit = remember { { _, _ -> } }
        val onManageCampaigns: (String, String) -> Unit = remember { { _, _ -> } }
        ContactFullPipelineViewerDialog(
            contact = contact,
            enquiries = enquiries,
            onDismiss = onDismiss,
            onSetContactStage = onSetContactStage,
            onNavigateToEnquiries = onManageEnquiries,
            onNavigateToCampaigns = onManageCampaigns
        )
    }

    /**
     * Renders the networking sub-tab from BusinessPreviewData.networkingContacts and serves as the
     * content of the Surface built in networkingSubTabOnSurface.
     */
    internal val networkingSubTab: @Composable () -> Unit = {
        val networkingContacts = BusinessPreviewData.networkingContacts
        val onAddNetworkingContact: () -> Unit = remember { {  } }
        val onToggleUnlock: () -> Unit = remember { {  } }
        val onUnlock: () -> Unit = remember { {  } }
        val onRevoke: (String, String) -> Unit = remember { { _, _ -> } }
        val onSetStage: (String) -> Unit = remember { {  } }
        val onEdit: (NetworkingContactEntity) -> Unit = remember { {  } }
        val onDelete: (NetworkingContactEntity) -> Unit = remember { {  } }
        BusinessNetworkingSubTab(
            networkingContacts = networkingContacts,
            activeOrgId = "",
            onAddNetworkingContact = onAddNetworkingContact,
            onToggleUnlock = onToggleUnlock,
            onUnlock = onUnlock,
            onRevoke = onRevoke,
            onSetStage = onSetStage,
            onEdit = onEdit,
            onDelete = onDelete
        )
    }

    /**
     * Gives the networking tab the same full-size, theme-background Surface that
     * enquiriesSubTabOnSurface gives the enquiries tab, with an identical modifier.
     */
    internal val networkingSubTabOnSurface: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = networkingSubTab
        )
    }

    /**
     * Shows the add networking contact dialog, which gets only its two callbacks and no sample
     * data.
     */
    internal val addNetworkingContactDialog: @Composable () -> Unit = {
        val onDismiss: () -> Unit = remember { {  } }
        val onSave: (String, String, String, String, String, String) -> Unit = remember { { _, _, _, _, _, _ -> } }
        AddNetworkingContactDialog(
            onDismiss = onDismiss,
            onSave = onSave
        )
    }

    /**
     * Shows the edit dialog filled with the first sample networking contact.
     */
    internal val editNetworkingContactDialog: @Composable () -> Unit = {
        val targetContact = BusinessPreviewData.networkingContacts.first()
        val onDismiss: () -> Unit = remember { {  } }
        val onUpdate: (NetworkingContactEntity) -> Unit = remember { {  } }
        EditNetworkingContactDialog(
            targetContact = targetContact,
            onDismiss = onDismiss,
            onUpdate = onUpdate
        )
    }

    /**
     * Shows the business-mode consent dialog for a fixed organisation id of ORG with the role
     * OWNER.
     */
    internal val businessModeConsentDialog: @Composable () -> Unit = {
        val onConfirm: () -> Unit = remember { {  } }
        val onDismissDialog: () -> Unit = remember { {  } }
        val onRevoke: () -> Unit = remember { {  } }
        BusinessModeConsentDialog(
            activeOrgId = "ORG",
            activeOrgRole = "OWNER",
            onConfirm = onConfirm,
            onDismiss = onDismissDialog,
            onRevoke = onRevoke
        )
    }
}
