/*
 * Registers Compose tooling previews for the pipeline boards and dialogs by wrapping an existing
 * preview composable in PreviewTheme, so each renders with the shared theme. The functions hold no
 * state and never call one another, so their order does not matter.
 */
package com.example.ui.previews.business

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.ui.previews.PreviewTheme

/**
 * Each function takes no parameters, which Preview needs to render it without a PreviewParameter
 * provider. The Crm prefix keeps each name distinct from the same-package composable it calls.
 */
@Composable @Preview fun CrmLeadsBoardPreview() = PreviewTheme { LeadsBoardPreview() }
@Composable @Preview fun CrmQuotationsBoardPreview() = PreviewTheme { QuotationsBoardPreview() }
@Composable @Preview fun CrmDealsBoardPreview() = PreviewTheme { DealsBoardPreview() }
@Composable @Preview fun CrmClientsBoardPreview() = PreviewTheme { ClientsBoardPreview() }
@Composable @Preview fun CrmDeliveryBoardPreview() = PreviewTheme { DeliveryBoardPreview() }
@Composable @Preview fun CrmAmcClientsBoardPreview() = PreviewTheme { AmcClientsBoardPreview() }
@Composable @Preview fun CrmRecycleBinPreview() = PreviewTheme { RecycleBinPreview() }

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
@Composable @Preview fun CrmAmc360DialogPreview() = PreviewTheme { Amc360DialogPreview() }
