/*
 * Draws the call waiting screen once from literal numbers, names, counts and flags. All five
 * callbacks do nothing, and the last one ignores both of its arguments.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.CallWaitingScreen

/**
 * Call waiting screen.
 */
internal object ComposableSingletonsCallWaitingPreviewKt {
  val callWaitingScreen: @Composable () -> Unit = @Composable() {
    CallWaitingScreen("+15555550102", "Ravi Menon", 1, false, "+15555550101",
        "Lena Patel", 95, true, true, false, {  }, {  }, {  }, {  }, { _, _ -> })
  }
}
