/*
 * Renders each CRM pipeline sub-tab and dialog from com.example.ui.screens in the Compose preview
 * pane, once in light mode and once with the night UI mode flag. Every preview follows the same
 * path. BusinessDevPreviewWrapper encloses the content, fixed lists are read from
 * BusinessPreviewData, and those lists are passed into the screen with every callback replaced by
 * a lambda that does nothing. Tab previews sit in a full-size Surface, while dialog previews are
 * placed straight inside the wrapper. Nothing here holds state, and the functions are private, so
 * only the preview tooling reaches them.
 */
package com.example.ui.previews.business

import android.content.res.Configuration
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.example.ui.screens.AmcClientsSubTab
import com.example.ui.screens.Amc360ViewDialog
import com.example.ui.screens.ApproveDeliveryDialog
import com.example.ui.screens.CloseDealDialog
import com.example.ui.screens.CurrentClientsSubTab
import com.example.ui.screens.DealsAndContractsSubTab
import com.example.ui.screens.DeliverySubTab
import com.example.ui.screens.DispatchDeliveryDialog
import com.example.ui.screens.LeadsSubTab
import com.example.ui.screens.ManageAmcDialog
import com.example.ui.screens.QuotationsSubTab
import com.example.ui.screens.RecycleBinSubTab
import com.example.ui.screens.ReportDeliveryFailedDialog
import com.example.ui.screens.SendQuotationDialog
import com.example.ui.previews.PreviewTheme

/** The shared frame of the business previews: the app theme around [content]. */
@Composable
private fun BusinessDevPreviewWrapper(content: @Composable () -> Unit) = PreviewTheme(content = content)

@Preview(name = "LeadsSubTab - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "LeadsSubTab - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun LeadsSubTabPreview() {
    // All previews in this file share this wrapper, so a change to it alters every rendering here
    // at once.
    BusinessDevPreviewWrapper {
        // fillMaxSize together with the colorScheme background makes the tab cover the whole frame
        // and take the light or dark background from the nearest MaterialTheme above it in the
        // composition.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // The leads and tag lists are passed exactly as BusinessPreviewData holds them, with
            // no filtering or sorting, so what the tab shows is the sample data itself.
            val leads = BusinessPreviewData.leads
            val leadTags = BusinessPreviewData.leadTags
            // Every callback is a no-op, so taps, favorite toggles or conversions in interactive
            // preview change nothing. Two-parameter handlers such as onUpdateLabel and
            // onLogActivity discard both arguments with underscores.
            LeadsSubTab(
                leads = leads,
                allLeadTags = leadTags,
                onToggleFavorite = {},
                onUpdateLabel = { _, _ -> },
                onViewDashboard = {},
                onLogActivity = { _, _ -> },
                onConvertToQuotation = {},
                onConfirmLeadLoss = {},
                onPreviewModeSelect = {},
                onPreviewModeBackChip = {}
            )
        }
    }
}

@Preview(name = "QuotationsSubTab - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "QuotationsSubTab - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun QuotationsSubTabPreview() {
    BusinessDevPreviewWrapper {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            val quotations = BusinessPreviewData.quotations
            // Single-brace handlers like onEditQuotation compile whether the callback takes no
            // argument or one, because Kotlin allows an unused implicit it. onMoveStage takes two
            // values and ignores both.
            QuotationsSubTab(
                quotations = quotations,
                onViewDashboard = {},
                onEditQuotation = {},
                onSendDocument = {},
                onMoveStage = { _, _ -> },
                onCloseDeal = {},
                onLogActivity = {},
                onMarkLoss = {},
                onPreviewModeSelect = {}
            )
        }
    }
}

@Preview(name = "DealsAndContractsSubTab - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "DealsAndContractsSubTab - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun DealsAndContractsSubTabPreview() {
    BusinessDevPreviewWrapper {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            val deals = BusinessPreviewData.deals
            // onMovetoDispatch keeps its exact spelling because a named argument must match the
            // parameter DealsAndContractsSubTab declares, and any mismatch fails to compile.
            DealsAndContractsSubTab(
                deals = deals,
                onViewDashboard = {},
                onViewContract = {},
                onAttachSignedContract = {},
                onVerifyPO = {},
                onAssignEngineer = {},
                onMovetoDispatch = { _, _ -> },
                onViewQuotation = {},
                onLogActivity = {}
            )
        }
    }
}

@Preview(name = "CurrentClientsSubTab - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "CurrentClientsSubTab - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun CurrentClientsSubTabPreview() {
    BusinessDevPreviewWrapper {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            val currentClients = BusinessPreviewData.currentClients
            // onGenerateInvoice is the only two-argument handler in this tab. Delivery approval
            // and failure handlers appear here as well as in the delivery tab.
            CurrentClientsSubTab(
                currentClients = currentClients,
                onViewDashboard = {},
                onManageSiteTeam = {},
                onGenerateInvoice = { _, _ -> },
                onLogActivity = {},
                onApproveDelivery = {},
                onReportDeliveryFailed = {}
            )
        }
    }
}

@Preview(name = "DeliverySubTab - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "DeliverySubTab - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun DeliverySubTabPreview() {
    BusinessDevPreviewWrapper {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            val deliveries = BusinessPreviewData.deliveries
            // The tab's parameter is named dispatches while the sample list is deliveries. The
            // named argument maps one onto the other.
            DeliverySubTab(
                dispatches = deliveries,
                onViewDashboard = {},
                onApproveDelivery = {},
                onReportDeliveryFailed = { _, _ -> },
                onLogActivity = {},
                onTrackRider = {},
                onPreviewModeSelect = {}
            )
        }
    }
}

@Preview(name = "AmcClientsSubTab - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "AmcClientsSubTab - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun AmcClientsSubTabPreview() {
    BusinessDevPreviewWrapper {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            val amcClients = BusinessPreviewData.amcClients
            val enquiries = BusinessPreviewData.enquiries
            // Besides the client rows, the AMC tab receives the full enquiry list through
            // allEnquiries, so both sample lists must be available for this preview.
            AmcClientsSubTab(
                amcClients = amcClients,
                onViewDashboard = {},
                onAddService = {},
                onManageAmc = { _, _ -> },
                onLogActivity = {},
                allEnquiries = enquiries,
                onReportGeneric = {},
                onPreviewModeSelect = {}
            )
        }
    }
}

@Preview(name = "RecycleBinSubTab - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "RecycleBinSubTab - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun RecycleBinSubTabPreview() {
    BusinessDevPreviewWrapper {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            val recycledContacts = BusinessPreviewData.recycledContacts
            val recycledEnquiries = BusinessPreviewData.recycledEnquiries
            // Contacts and enquiries are passed as two separate lists, each with its own restore
            // and permanent-delete handler. onEmptyRecycleBin is inert too, so the lists never
            // change during the preview.
            RecycleBinSubTab(
                recycledContacts = recycledContacts,
                recycledEnquiries = recycledEnquiries,
                onRestoreContact = {},
                onRestoreEnquiry = {},
                onPermanentDeleteContact = {},
                onPermanentDeleteEnquiry = {},
                onEmptyRecycleBin = {}
            )
        }
    }
}

@Preview(name = "Dialogs - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "Dialogs - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun SendQuotationDialogPreview() {
    BusinessDevPreviewWrapper {
        // first() throws NoSuchElementException when the list is empty, so every dialog preview
        // that uses it requires its sample list to hold at least one item.
        val quotation = BusinessPreviewData.quotations.first()
        // Dialogs are not placed in a Surface and render directly inside the wrapper. Nothing here
        // hides the dialog, so a no-op onDismiss leaves it shown.
        SendQuotationDialog(
            contact = quotation,
            onDismiss = {},
            onConfirm = { _, _ -> }
        )
    }
}

@Preview(name = "CloseDealDialog - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "CloseDealDialog - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun CloseDealDialogPreview() {
    BusinessDevPreviewWrapper {
        // The deal record is passed under the parameter name contact, which is how every dialog in
        // this file takes its record.
        val deal = BusinessPreviewData.deals.first()
        CloseDealDialog(
            contact = deal,
            onDismiss = {},
            onConfirm = { _, _ -> }
        )
    }
}

@Preview(name = "DispatchDelivery - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "DispatchDelivery - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun DispatchDeliveryDialogPreview() {
    BusinessDevPreviewWrapper {
        // Dispatch is previewed with the first current client, not with an entry from the
        // deliveries list.
        val contact = BusinessPreviewData.currentClients.first()
        DispatchDeliveryDialog(
            contact = contact,
            onDismiss = {},
            onConfirm = { _, _ -> }
        )
    }
}

@Preview(name = "ApproveDelivery - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "ApproveDelivery - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun ApproveDeliveryDialogPreview() {
    BusinessDevPreviewWrapper {
        // Indexing with [2] needs at least three deliveries. With fewer, IndexOutOfBoundsException
        // stops this preview from rendering.
        val contact = BusinessPreviewData.deliveries[2]
        ApproveDeliveryDialog(
            contact = contact,
            onDismiss = {},
            onConfirm = { _, _ -> }
        )
    }
}

@Preview(name = "ReportDeliveryFailed - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "ReportDeliveryFailed - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun ReportDeliveryFailedDialogPreview() {
    BusinessDevPreviewWrapper {
        // Index 3 needs at least four deliveries, so this preview shows a different record from
        // the approve preview, which uses index 2.
        val contact = BusinessPreviewData.deliveries[3]
        ReportDeliveryFailedDialog(
            contact = contact,
            onDismiss = {},
            onConfirm = { _, _ -> }
        )
    }
}

@Preview(name = "ManageAmc - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "ManageAmc - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun ManageAmcDialogPreview() {
    BusinessDevPreviewWrapper {
        val contact = BusinessPreviewData.amcClients.first()
        // onOpen360 is inert, so the 360 view cannot be opened from here. It has its own preview
        // below.
        ManageAmcDialog(
            contact = contact,
            onDismiss = {},
            onConfirm = { _, _ -> },
            onOpen360 = {}
        )
    }
}

@Preview(name = "Amc360View - Light Mode", showBackground = true, showSystemUi = true)
@Preview(name = "Amc360View - Dark Mode", uiMode = Configuration.UI_MODE_NIGHT_YES, showBackground = true, showSystemUi = true)
@Composable
private fun Amc360ViewDialogPreview() {
    BusinessDevPreviewWrapper {
        val contact = BusinessPreviewData.amcClients.first()
        val enquiries = BusinessPreviewData.enquiries
        // This preview uses the same first AMC client as the ManageAmc preview, together with the
        // full enquiry list, so both dialogs show one record. onExportPdf does nothing when
        // pressed.
        Amc360ViewDialog(
            contact = contact,
            allEnquiries = enquiries,
            onDismiss = {},
            onExportPdf = {}
        )
    }
}

/**
 * Each function takes no parameters, which Preview needs to render it without a PreviewParameter
 * provider. The Crm prefix keeps each name distinct from the same-package composable it calls.
 */
@Composable @Preview fun CrmLeadsBoardPreview() = PreviewTheme { LeadsSubTabPreview() }
@Composable @Preview fun CrmQuotationsBoardPreview() = PreviewTheme { QuotationsSubTabPreview() }
@Composable @Preview fun CrmDealsBoardPreview() = PreviewTheme { DealsAndContractsSubTabPreview() }
@Composable @Preview fun CrmClientsBoardPreview() = PreviewTheme { CurrentClientsSubTabPreview() }
@Composable @Preview fun CrmDeliveryBoardPreview() = PreviewTheme { DeliverySubTabPreview() }
@Composable @Preview fun CrmAmcClientsBoardPreview() = PreviewTheme { AmcClientsSubTabPreview() }
@Composable @Preview fun CrmRecycleBinPreview() = PreviewTheme { RecycleBinSubTabPreview() }

/**
 * The dialog previews use the same wrapping as the boards, so a change to PreviewTheme reaches
 * every entry here at once.
 */
@Composable @Preview fun CrmSendQuotationDialogPreview() = PreviewTheme { SendQuotationDialogPreview() }
@Composable @Preview fun CrmCloseDealDialogPreview() = PreviewTheme { CloseDealDialogPreview() }
@Composable @Preview fun CrmDispatchDeliveryDialogPreview() = PreviewTheme { DispatchDeliveryDialogPreview() }
@Composable @Preview fun CrmApproveDeliveryDialogPreview() = PreviewTheme { ApproveDeliveryDialogPreview() }
@Composable @Preview fun CrmReportDeliveryFailedDialogPreview() = PreviewTheme { ReportDeliveryFailedDialogPreview() }
@Composable @Preview fun CrmManageAmcDialogPreview() = PreviewTheme { ManageAmcDialogPreview() }
@Composable @Preview fun CrmAmc360DialogPreview() = PreviewTheme { Amc360ViewDialogPreview() }
