/*
 * Renders the daily health tracker and the calorie tracker screens inside PreviewTheme, each with
 * a back callback that does nothing.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.previews.PreviewTheme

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
