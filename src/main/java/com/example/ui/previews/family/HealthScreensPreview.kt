/*
 * Renders the daily health tracker and the calorie tracker screens inside PreviewTheme, each with
 * a back callback that does nothing.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewTheme
import com.example.ui.screens.DailyHealthTrackerScreen
import com.example.ui.screens.GeminiCalorieTrackerScreen

@Composable
fun DailyHealthTrackerScreenPreview() {
    PreviewTheme {
        DailyHealthTrackerScreen(onBack = {})
    }
}

@Composable
fun GeminiCalorieTrackerScreenPreview() {
    PreviewTheme {
        GeminiCalorieTrackerScreen(onBack = {})
    }
}
