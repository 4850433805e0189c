/*
 * Supplies the per-index content block for a lazy list of enquiries. Given an index, it takes that
 * enquiry and builds a themed card whose click opens the pipeline. Every other callback, the
 * haptic handle and the date formatter pass unchanged to EnquiryCardContent, which draws the card
 * body. The class is itself a composable LazyItemScope.(Int) -> Unit, so it can be passed straight
 * to an items call.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

import com.example.data.model.EnquiryEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle

import java.text.SimpleDateFormat

/**
 * Renders one enquiry card of the [EnquiriesSubTab] list; tapping the card
 * opens the enquiry's pipeline.
 */
internal class EnquiriesSubTabItemContent(
    private val items: List<EnquiryEntity>,
    private val onViewPipeline: (EnquiryEntity) -> Unit,
    private val onCallerClick: (String, String) -> Unit,
    private val haptic: HapticFeedback,
    private val onDeleteEnquiry: (EnquiryEntity) -> Unit,
    private val sdf: SimpleDateFormat,
    private val onOpenChat: (String, String) -> Unit,
    private val onDirectCall: (String) -> Unit,
    private val onConvertToLead: (EnquiryEntity) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be below items.size, so the list's item count has to come from this same
        // items list or this lookup throws.
        val enquiry = items[index]
        val isTron = WhoCallerThemeStyle.isTron()

        val cardShape = enquiryPanelShape(AppShape.card, 16.dp)

        // The Tron theme draws its own panel: no container colour and no border.
        val cardContainerColor = if (isTron) Color.Transparent else MaterialTheme.colorScheme.surface
        val cardColors = CardDefaults.cardColors(containerColor = cardContainerColor)
        // Outside Tron, the border is 1dp wide and takes the theme's outlineVariant colour at 60%
        // alpha, passed through enquiryConsoleEdge.
        val borderStroke = if (isTron) null else
            BorderStroke(1.dp, enquiryConsoleEdge(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f)))
        // The click object is remembered and keyed on both onViewPipeline and enquiry. A new
        // handler is therefore built only when the callback or the enquiry at this index changes,
        // not on every recomposition.
        Card(
            shape = cardShape,
            colors = cardColors,
            border = borderStroke,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onViewPipeline, enquiry) { { onViewPipeline(enquiry) } }),
            content = {
                EnquiryCardContent(
                    isTron, enquiry, haptic, onCallerClick, onOpenChat, onDirectCall,
                    onDeleteEnquiry, onConvertToLead, sdf,
                )
            },
        )
    }
}
