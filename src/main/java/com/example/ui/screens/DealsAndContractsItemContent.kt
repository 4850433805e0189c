/*
 * Renders one lazy-list row as a card for the deal record at the given index. It derives three
 * flags from the record's tags and fields: e-sign approved, agreement present and invoice present.
 * It styles the card from the active theme and the approval flag. It then passes the record, the
 * flags and every callback to DealsAndContractsCardContent. The callbacks pass through unchanged,
 * and this class invokes none of them itself.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.GreenLight

internal class DealsAndContractsItemContent(
    private val items: List<BusinessContactEntity>,
    private val onCallerClick: (String, String) -> Unit,
    private val haptic: HapticFeedback,
    private val onUploadAgreement: (BusinessContactEntity) -> Unit,
    private val onUploadInvoice: (BusinessContactEntity) -> Unit,
    private val onToggleEsignApproval: (BusinessContactEntity) -> Unit,
    private val onPromoteToCurrentClient: (BusinessContactEntity) -> Unit,
    private val onEditDeal: (BusinessContactEntity) -> Unit,
    private val onDirectCall: (BusinessContactEntity) -> Unit,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or the list lookup throws; the lazy list is expected to
        // call this with indexes below items.size.
        val sale = items[i]
        // Either signal is enough: a record without the "#ESignApproved" tag but with leadStatus
        // "CLOSED_WON" still counts as approved.
        val isEsignApproved = sale.tags.contains("#ESignApproved") || sale.leadStatus == "CLOSED_WON"
        // A non-blank quotation number alone marks the agreement as present, even without the
        // upload tag.
        val hasAgreement =
            sale.tags.contains("#AgreementUploaded") || sale.quotationNumber.isNotBlank()
        // Any positive advance, such as 0.01, counts as an invoice; an advance of 0.0 needs the
        // tag instead.
        val hasInvoice =
            sale.tags.contains("#InvoiceUploaded") || sale.advancePaidAmount > 0.0
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = pipelinePanelShape(AppShape.card, 16.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (WhoCallerThemeStyle.isTron()) {
                    // Under the Tron style the card has no fill of its own, no border and zero
                    // elevation, so the content draws directly over the background.
                    Color.Transparent
                } else {
                    MaterialTheme.colorScheme.surface
                },
            ),
            border = if (WhoCallerThemeStyle.isTron()) {
                null
            } else {
                BorderStroke(
                    1.dp,
                    pipelineConsoleEdge(
                        if (isEsignApproved) {
                            // A half-transparent green edge marks approved deals; all other deals
                            // get the muted outline colour.
                            GreenLight.copy(alpha = 0.5f)
                        } else {
                            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)
                        }
                    ),
                )
            },
            elevation = CardDefaults.cardElevation(
                defaultElevation = if (WhoCallerThemeStyle.isTron()) 0.dp else 2.dp,
            ),
        ) {
            // The content object is built and then called at once by the trailing parentheses,
            // inside the card's content slot.
            DealsAndContractsCardContent(
                isEsignApproved = isEsignApproved,
                onCallerClick = onCallerClick,
                haptic = haptic,
                sale = sale,
                hasAgreement = hasAgreement,
                onUploadAgreement = onUploadAgreement,
                hasInvoice = hasInvoice,
                onUploadInvoice = onUploadInvoice,
                onToggleEsignApproval = onToggleEsignApproval,
                onPromoteToCurrentClient = onPromoteToCurrentClient,
                onEditDeal = onEditDeal,
                onDirectCall = onDirectCall,
                context = context,
            )()
        }
    }
}
