/*
 * Runs Gemini calorie analysis on the selected bitmap with the current key, then stores the result
 * and clears the analyzing flag.
 */
package com.example.ui.screens

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

private suspend fun analyzeSelectedFood(
    context: Context,
    selectedBitmap: MutableState<Bitmap?>,
    geminiApiKey: MutableState<String>,
    analysisResult: MutableState<CalorieAnalysisResult?>,
    isAnalyzing: MutableState<Boolean>
) {
    // Throws if no bitmap is selected, so callers must set one first.
    val bitmap = selectedBitmap.value!!
    val result = analyzeFoodWithGemini(context, bitmap, geminiApiKey.value)
    analysisResult.value = result
    isAnalyzing.value = false
}
