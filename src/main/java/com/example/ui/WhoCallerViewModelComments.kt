/*
 * Streams the comments for the selected contact's phone into the collector.
 */
package com.example.ui

import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun WhoCallerViewModel.emitComments(
    collector: FlowCollector<List<PhoneCommentEntity>>,
    selectedContact: CallerEntity?
): Unit {
    val flow: Flow<List<PhoneCommentEntity>> = if (selectedContact == null) {
        // With no selection, a single empty list is emitted and the flow completes, so downstream
        // still receives a value.
        flowOf(emptyList())
    } else {
        repository.getCommentsForPhone(selectedContact.phone)
    }
    collector.emitAll(flow)
}
