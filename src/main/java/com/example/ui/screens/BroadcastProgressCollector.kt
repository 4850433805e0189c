/*
 * Copies each emitted BroadcastProgress into two Compose states, fraction into the float and
 * message into the string, so collecting a progress flow with this drives the UI.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Relays campaign-wide [BroadcastProgress] ticks into Compose state. */
internal class BroadcastProgressCollector(
    private val broadcastProgress: MutableFloatState,
    private val broadcastStatusMessage: MutableState<String>
) : FlowCollector<BroadcastProgress> {
    override suspend fun emit(value: BroadcastProgress) {
        broadcastProgress.floatValue = value.fraction
        broadcastStatusMessage.value = value.message
    }
}
