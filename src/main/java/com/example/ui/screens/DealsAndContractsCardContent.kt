/*
 * The body of one card in the Deals & Contracts stage: who the deal is with (a tap opens their
 * dashboard), the deal's title and scope (DealTitleContent), the closed amount, and the paperwork
 * row — agreement (AgreementStatusContent), invoice and e-sign approval — followed by the edit,
 * call and "move to current clients" actions. Every action goes back to the caller.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.GreenLight
import com.example.util.CrmPipelineBoard
import com.example.util.PhoneNumberNormalizer

/** Built per card by DealsAndContractsItemContent and invoked at once inside the card. */
internal class DealsAndContractsCardContent(
    private val isEsignApproved: Boolean,
    private val onCallerClick: (String, String) -> Unit,
    private val haptic: HapticFeedback,
    private val sale: BusinessContactEntity,
    private val hasAgreement: Boolean,
    private val onUploadAgreement: (BusinessContactEntity) -> Unit,
    private val hasInvoice: Boolean,
    private val onUploadInvoice: (BusinessContactEntity) -> Unit,
    private val onToggleEsignApproval: (BusinessContactEntity) -> Unit,
    private val onPromoteToCurrentClient: (BusinessContactEntity) -> Unit,
    private val onEditDeal: (BusinessContactEntity) -> Unit,
    private val onDirectCall: (BusinessContactEntity) -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(
                    Modifier.weight(1f).clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onCallerClick(sale.phone, sale.name)
                    }
                ) {
                    Text(sale.name.ifBlank { sale.company.ifBlank { "Client" } }, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        CrmPipelineBoard.phoneLabel(sale.phone, PhoneNumberNormalizer.formatDisplay(sale.phone)) + " · " + sale.formattedDealId,
                        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                    )
                }
                IconButton(onClick = { onEditDeal(sale) }) { Icon(Icons.Default.Edit, "Edit deal", Modifier.size(18.dp)) }
                IconButton(onClick = { onDirectCall(sale) }) { Icon(Icons.Default.Call, "Call", Modifier.size(18.dp)) }
            }
            DealTitleContent(sale)()
            if (sale.closedDealAmount > 0.0) {
                Text(CrmPipelineBoard.feeLabel(sale.closedDealAmount), color = GreenLight, fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(onClick = AgreementUploadAction(onUploadAgreement, sale), shape = AppShape.chip, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
                    AgreementStatusContent(hasAgreement)()
                }
                Surface(onClick = InvoiceUploadAction(onUploadInvoice, sale), shape = AppShape.chip, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
                    Text(if (hasInvoice) "Invoice ✓" else "+ Invoice", Modifier.padding(horizontal = 8.dp, vertical = 5.dp), fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
                }
                Surface(onClick = { onToggleEsignApproval(sale) }, shape = AppShape.chip, border = BorderStroke(1.dp, if (isEsignApproved) GreenLight else MaterialTheme.colorScheme.outlineVariant)) {
                    Text(if (isEsignApproved) "E-sign ✓" else "E-sign", Modifier.padding(horizontal = 8.dp, vertical = 5.dp), fontSize = 10.5.sp, fontWeight = FontWeight.Bold, color = if (isEsignApproved) GreenLight else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            OutlinedButton(onClick = { onPromoteToCurrentClient(sale) }, enabled = isEsignApproved, modifier = Modifier.fillMaxWidth()) {
                Text("Move to current clients")
            }
        }
    }
}
