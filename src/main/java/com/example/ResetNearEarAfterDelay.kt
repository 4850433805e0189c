/*
 * Waits 400 ms, then clears the near-ear state and restores call-screen brightness.
 */
package com.example

import kotlinx.coroutines.delay

// ── Reset near-ear after cancel delay ──
internal suspend fun CallActivity.resetNearEarAfterDelay() {
    delay(400L)
    nearEar = false
    restoreCallScreenBrightness()
}
