/*
 * Holds two composable lambdas, one for each health screen. Each passes only an empty callback, so
 * neither screen gets any data from here.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.ui.screens.DailyHealthTrackerScreen
import com.example.ui.screens.GeminiCalorieTrackerScreen

/**
 * Health-related standalone screens.
 */
internal object ComposableSingletonsHealthScreensPreviewKt {
  val dailyHealthTrackerScreen: @Composable () -> Unit = @Composable() {
    DailyHealthTrackerScreen({  })
  }

  val geminiCalorieTrackerScreen: @Composable () -> Unit = @Composable() {
    GeminiCalorieTrackerScreen({  })
  }
}
