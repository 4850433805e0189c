/*
 * Cleanup for a Compose effect that stops the motion detector and clears the shared state holding
 * it.
 */
package com.example

import androidx.compose.runtime.MutableState
import com.example.util.VideoMotionDetector

private class VideoAlarmMotionDispose(
    private val detector: com.example.util.VideoMotionDetector,
    private val motionDetectorDelegate: MutableState<VideoMotionDetector?>
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        detector.stop()
        motionDetectorDelegate.value = null
    }
}
