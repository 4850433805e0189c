/*
 * Renders one row of a lazy delivery list as a Material card: it reads the contact at the index,
 * derives a deal amount, AMC fee and status colour, styles the card for the active theme, then
 * passes all of it, with the three shared dialog states, to DeliverySubTabCardContent.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.util.CrmPipelineBoard

// Card for one contact in the delivery sub tab list, tinted by its delivery status.
internal class DeliverySubTabItemContent(private val items: List<BusinessContactEntity>, private val onEditContact: (BusinessContactEntity) -> Unit, private val onDeleteDelivery: ((BusinessContactEntity) -> Unit)?, private val onCallerClick: (phone: String, name: String) -> Unit, private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback, private val context: android.content.Context, private val onStartNewLead: (BusinessContactEntity) -> Unit, private val onDirectCall: (phone: String) -> Unit, private val amcDialogContact: MutableState<BusinessContactEntity?>, private val approveDialogContact: MutableState<BusinessContactEntity?>, private val failDialogContact: MutableState<BusinessContactEntity?>) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // The index must lie within items, or get throws.
        val c = items.get(index)
        // The first positive amount wins: closed deal, then quotation, then lead value. For
        // example, a closed amount of 0.0 and a quotation of 5000.0 give 5000.0, and leadValue is
        // used even when it is zero.
        val dealAmt = if (c.closedDealAmount > 0.0) c.closedDealAmount else(if (c.quotationAmount > 0.0) c.quotationAmount else c.leadValue)
        val annualAmcFee = CrmPipelineBoard.agreedFee(c.amcAnnualFee)
        // True for APPROVED, or for DELIVERED only when the contact is an AMC client. A DELIVERED
        // non-AMC contact counts as neither this nor failed.
        val isER = (c.deliveryStatus == "APPROVED" || c.deliveryStatus == "APPROVED" || (c.deliveryStatus == "DELIVERED" && c.isAmcClient))
        val isFailed = (c.deliveryStatus == "FAILED" || c.deliveryStatus == "FAILED")
        // GreenLight for approved or AMC-delivered contacts, DangerLight for failed ones, and
        // VideoActionOrange for any other status, including blank.
        val stageColor = if (!isER) {
            if (isFailed) com.example.ui.theme.DangerLight else com.example.ui.theme.VideoActionOrange
        } else {
            com.example.ui.theme.GreenLight
        }
        val cardShape = pipelinePanelShape(com.example.ui.theme.AppShape.button, 10.dp)
        val cardColors = CardDefaults.cardColors(
            containerColor = if (com.example.ui.theme.WhoCallerThemeStyle.isTron()) Color.Transparent else MaterialTheme.colorScheme.surface)
        // Under the Tron style the card is transparent and has no border. Otherwise it gets the
        // surface colour and a 1dp edge built from the stage colour at 40% alpha.
        val cardBorder = if (com.example.ui.theme.WhoCallerThemeStyle.isTron()) null else BorderStroke(1.dp, pipelineConsoleEdge(stageColor.copy(alpha = 0.4f)))
        androidx.compose.material3.Card(modifier = Modifier.fillMaxWidth(), shape = cardShape, colors = cardColors, border = cardBorder) { with(DeliveryCardContent(isER, c, isFailed, stageColor, onEditContact, onDeleteDelivery, onCallerClick, haptic, dealAmt, annualAmcFee, context, onStartNewLead, onDirectCall, amcDialogContact, approveDialogContact, failDialogContact)) { Content() } }
    }
}
