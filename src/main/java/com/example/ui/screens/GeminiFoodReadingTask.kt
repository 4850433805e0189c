/*
 * Wraps a single model reading of a food image so that several tasks can share one winner
 * deferred.
 */
package com.example.ui.screens

import kotlinx.coroutines.CompletableDeferred

/**
 * One reading of the food image by the model.
 *
 * [analyze] returns whatever the model answered, including a
 * "could not work it out" answer. A usable answer also completes
 * [winner], so whoever waits on it can go on without waiting for
 * the other readings.
 */
data class GeminiFoodReadingTask(
    val endpoint: String,
    val base64Data: String,
    val promptText: String,
    val activeKey: String,
    val winner: CompletableDeferred<CalorieAnalysisResult?>
) {
    fun analyze(): CalorieAnalysisResult? {
        val result = readFoodFromModel(endpoint, base64Data, promptText, activeKey)
        if (result != null && result.status != CalorieAnalysisStatus.COULD_NOT_WORK_OUT) {
            // Only the first complete call on winner takes effect. A later usable answer is still
            // returned but leaves winner as it was.
            winner.complete(result)
        }
        return result
    }
}
