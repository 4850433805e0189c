/*
 * Renders one row of a lazy list of staff call logs as a themed card that holds a caller card. For
 * index i it takes the log, normalizes its customer phone and looks that up in the contact map, so
 * matches are found only if the map is keyed by normalized numbers. The callbacks, the date
 * formatter and the shared follow-up target state pass through unchanged to StaffCallerCard, which
 * receives both the raw log and the normalized phone.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.example.data.model.BusinessContactEntity
import com.example.data.model.StaffCallLogEntity
import com.example.ui.theme.AppShape
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.PhoneNumberNormalizer
import java.text.SimpleDateFormat

private class StaffCallLogItemContent(
    private val items: List<StaffCallLogEntity>,
    private val contactMap: Map<String, BusinessContactEntity>,
    private val onCallerClick: (com.example.data.model.CallLogEntity, String) -> Unit,
    private val haptic: HapticFeedback,
    private val sdf: SimpleDateFormat,
    private val staffFollowUpTargetState: MutableState<StaffFollowUpTarget?>,
    private val context: Context,
    private val onOpenChat: (String, String) -> Unit,
    private val onDirectCall: (String) -> Unit,
    private val onOpenEditContact: (BusinessContactEntity) -> Unit,
    private val onMarkLead: (String, String, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        // The index must lie within items, or this throws.
        val log = items[i]
        val normCustPhone = PhoneNumberNormalizer.normalize(log.customerPhone)
        // Null when no contact matches this number.
        val lead = contactMap[normCustPhone]

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = staffPanelShape(AppShape.button, 12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (WhoCallerThemeStyle.isTron()) {
                    Color.Transparent
                } else {
                    MaterialTheme.colorScheme.surface
                }
            ),
            border = if (WhoCallerThemeStyle.isTron()) {
                null
            } else {
                BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant
                )
            }
        ) {
            StaffCallerCard(
                onCallerClick = onCallerClick,
                haptic = haptic,
                log = log,
                lead = lead,
                sdf = sdf,
                staffFollowUpTargetState = staffFollowUpTargetState,
                context = context,
                onOpenChat = onOpenChat,
                onDirectCall = onDirectCall,
                onOpenEditContact = onOpenEditContact,
                onMarkLead = onMarkLead,
                normCustPhone = normCustPhone
            )
        }
    }
}
