/*
 * Renders one row of the recycle-bin list. It takes the contact at the given index, works out how
 * many days it has left, and sorts it into a pipeline kind. That kind sets the card id and the
 * accent colour, and the row content is wrapped in a themed Card. The restore callback and the
 * shared pending-delete state pass straight through to the row content.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.BlueLight
import com.example.ui.theme.CrmBlue
import com.example.ui.theme.GreenLight
import com.example.ui.theme.IndigoLight
import com.example.util.CrmPipelineBoard

/**
 * Implements the Composable LazyItemScope item lambda type, so an instance can be handed to a lazy
 * list as item content; the listScope argument is not read.
 */
internal class RecycleBinItemContent(
    private val items: List<BusinessContactEntity>,
    private val nowMillis: Long,
    private val onRestoreContact: (BusinessContactEntity) -> Unit,
    private val itemToDeletePermanently: MutableState<BusinessContactEntity?>,
) {
    @Composable
    operator fun invoke(listScope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val contact = items[index]
        // Elapsed milliseconds are cut to whole days by integer division. For example, 10.5 days
        // elapsed gives 10, so 50 days remain, and anything past 60 days clamps to 0.
        val msSinceDeletion = nowMillis - contact.deletedAt
        // Deleted contacts are kept for 60 days
        val daysRemaining = maxOf(0, 60 - (msSinceDeletion / 86400000L).toInt())
            // The first matching branch wins. A contact flagged AMC is AMC even with delivery
            // data, and one with both a deal amount and a quotation number is CLIENT.
            val kindLabel = when {
                contact.isAmcClient -> "AMC"
                contact.deliveryDocketNo.isNotBlank() || contact.deliveryStatus.isNotBlank() -> "DELIVERY"
                contact.closedDealAmount > 0.0 || contact.projectScope.isNotBlank() -> "CLIENT"
                contact.quotationNumber.isNotBlank() || contact.quotationAmount > 0.0 -> "QUOTATION"
                else -> "LEAD"
            }
            // QUOTATION and DELIVERY cards key on the quotation number or docket number, while the
            // other kinds key on crmUniqueId.
            val cardCrm = when (kindLabel) {
                "AMC" -> CrmPipelineBoard.stableCardId("AMC", contact.phone, contact.crmUniqueId, contact.name)
                "QUOTATION" -> CrmPipelineBoard.stableCardId("QUOT", contact.phone, contact.quotationNumber, contact.name)
                "DELIVERY" -> CrmPipelineBoard.stableCardId("DISP", contact.phone, contact.deliveryDocketNo, contact.name)
                "CLIENT" -> CrmPipelineBoard.stableCardId("CLNT", contact.phone, contact.crmUniqueId, contact.name)
                else -> CrmPipelineBoard.stableCardId("LEAD", contact.phone, contact.crmUniqueId, contact.name)
            }
            // AMC and QUOTATION share IndigoLight, so only the label tells them apart.
            val accentCol = when (kindLabel) {
                "AMC" -> IndigoLight
                "QUOTATION" -> IndigoLight
                "DELIVERY" -> GreenLight
                "CLIENT" -> CrmBlue
                else -> BlueLight
            }
            // The Tron style drops the container colour and the border, while other styles use the
            // surface colour with a 1dp outline.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShape.button.pipelinePanelShape(10.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (WhoCallerThemeStyle.isTron()) Color.Transparent else MaterialTheme.colorScheme.surface,
                ),
                border = if (WhoCallerThemeStyle.isTron()) {
                    null
                } else {
                    BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.pipelineConsoleEdge())
                },
            ) {
                // The child row decides when to call restore or set the pending permanent
                // deletion.
                RecycleBinCardContent(
                    contact = contact,
                    daysLeft = daysRemaining,
                    badgeColor = accentCol,
                    moduleBadge = kindLabel,
                    uniqueId = cardCrm,
                    onRestoreContact = onRestoreContact,
                    itemToDeletePermanently = itemToDeletePermanently,
                )
            }
    }
}
