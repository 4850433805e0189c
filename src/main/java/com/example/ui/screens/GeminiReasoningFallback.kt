/*
 * Settles the shared winner deferred with a could-not-work-it-out result once the readings are
 * done, keeping the first reasoning text found.
 */
package com.example.ui.screens

import com.example.util.SafeLog
import com.example.util.SecretHider
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

/**
 * Runs once every reading has finished without a usable answer.
 *
 * Completes [winner] with a "could not work it out" result that carries
 * the first non-blank reasoning any reading gave, or an empty one. If
 * the readings fail outright, the failure is logged and no reasoning is
 * used. Returns whether [winner] was completed by this call.
 */
data class GeminiReasoningFallback(
    val readings: List<Deferred<CalorieAnalysisResult?>>,
    val winner: CompletableDeferred<CalorieAnalysisResult?>
) {
    suspend fun fallback(): Boolean {
        // Cancellation is rethrown so the coroutine still stops. Any other failure from awaitAll
        // discards every result, so no reasoning survives.
        val results = try { readings.awaitAll() } catch (e: CancellationException) { throw e } catch (e: Exception) { SafeLog.w("GeminiCalorieTracker", "The food model could not be reached: ${SecretHider.describe(e)}"); emptyList() }
        // Readings are checked in list order, skipping null results and null or blank reasoning.
        val reason = results.firstOrNull { it?.reasoning?.isNotBlank() == true }?.reasoning
        // Returns false if a reading has already completed winner.
        return winner.complete(CalorieAnalysisResult(CalorieAnalysisStatus.COULD_NOT_WORK_OUT, reasoning = reason ?: ""))
    }
}
