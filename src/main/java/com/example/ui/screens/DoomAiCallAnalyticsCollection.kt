/*
 * Keeps Compose states in step with a flow of call logs. For each list it reads the chosen range
 * and custom bounds, builds the analytics window, and computes the report and channel summary on
 * the IO dispatcher. The four output states change only after both computations finish. Any other
 * failure sets the failed flag and ends loading.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.CallLogEntity
import com.example.util.WhatsAppCallTracker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.withContext

/**
 * Collects the call logs and, for each emission, rebuilds the analytics
 * window, the report and the channel summary. A newer emission cancels
 * the work still running for the previous one.
 */
private suspend fun collectCallAnalytics(
    callLogs: Flow<List<CallLogEntity>>,
    rangeState: MutableState<CallAnalyticsRange>,
    customStartState: MutableState<Long?>,
    customEndState: MutableState<Long?>,
    windowState: MutableState<AnalyticsWindow>,
    channelsState: MutableState<WhatsAppCallTracker.ChannelSummary>,
    reportState: MutableState<CallAnalytics>,
    readingState: MutableState<Boolean>,
    failedState: MutableState<Boolean>,
) {
    try {
        // collectLatest cancels the work for an older list when a newer one arrives, so slow work
        // never overwrites fresher results.
        callLogs.conflate().collectLatest { logs ->
            val chosenRange = rangeState.value
            val chosenStart = customStartState.value
            val chosenEnd = customEndState.value
            // The earliest call timestamp, or null when there are no calls.
            val window = buildAnalyticsWindow(
                chosenRange,
                chosenStart,
                chosenEnd,
                logs.minOfOrNull { it.timestamp },
            )
            val analytics = withContext(Dispatchers.IO) {
                computeCallAnalytics(logs, window)
            }
            val channels = withContext(Dispatchers.IO) {
                WhatsAppCallTracker.channelSummary(
                    window.startMillis,
                    window.endMillis,
                )
            }
            // withContext checks for cancellation on return, so work for a superseded list writes
            // none of these states.
            windowState.value = window
            channelsState.value = channels
            reportState.value = analytics
            readingState.value = false
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancelling the caller's scope ends collection and is not reported as a
        // failure.
        throw cancelled
    } catch (_: Exception) {
        // Reading or computing failed: flag the failure and stop loading.
        failedState.value = true
        readingState.value = false
    }
}
