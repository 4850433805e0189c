/*
 * Renders one family alarm row by index: it reads the record, finds when that member was last
 * seen, and builds open and notice actions for the delivery card.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.data.api.ParentalSyncService

import kotlinx.coroutines.CoroutineScope

private class FamilyMemberAlarmsItem(
    private val items: List<ParentalSyncService.FamilyAlarmRecord>,
    private val lastSeenByMember: Map<String, Long>,
    private val coroutineScope: CoroutineScope,
    private val groupCode: String,
    private val senderName: String,
    private val onNotice: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        val record = items[idx]
        // Members missing from the map count as last seen at 0.
        val lastSeenAt = lastSeenByMember[record.memberPhone] ?: 0L
        // These keys keep the same action object across recompositions until an input changes.
        val onOpen = remember(coroutineScope, groupCode, record, senderName, onNotice) { 
            FamilyAlarmOpenAction(coroutineScope, groupCode, record, senderName, onNotice) 
        }
        val onNoticeAction = remember(coroutineScope, groupCode, record, onNotice) { 
            FamilyAlarmNoticeAction(coroutineScope, groupCode, record, onNotice) 
        }
        FamilyAlarmDeliveryCard(record, lastSeenAt, onOpen, onNoticeAction)
    }
}
