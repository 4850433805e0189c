/*
 * The ringing screen of a video action alarm: the front camera watches for the chosen motion
 * (squats, jumping, waving, praying …) and the alarm stops once enough repetitions are counted.
 * The screen is kept at full brightness while it waits, and the window's brightness is restored
 * when it closes; the motion detector is stopped and cleared the same way. With the failsafe on,
 * an emergency button ends the alarm without the motion.
 */
package com.example

import android.app.Activity
import android.view.WindowManager
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.ui.components.TronHudCaption
import com.example.ui.theme.TronGold
import com.example.util.VideoMotionDetector

/** [targetDurationSec] is the number of repetitions asked for (the detector keeps it within 3..50). */
@Composable
fun VideoAlarmScreen(
    alarmTitle: String,
    actionType: String,
    targetDurationSec: Int,
    failsafeEnabled: Boolean,
    videoPath: String,
    referenceSignature: String,
    onSuccess: () -> Unit,
    onFailsafe: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val activity = context as? Activity
    val previewView = remember { PreviewView(context) }
    val motionDetector = remember { mutableStateOf<VideoMotionDetector?>(null) }
    var progress by remember { mutableFloatStateOf(0f) }
    var instruction by remember { mutableStateOf("Stand in front of the camera and start ${actionType.lowercase()}") }

    DisposableEffect(activity) {
        val window = activity?.window
        val originalBrightness = window?.attributes?.screenBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window?.attributes = window?.attributes?.apply { screenBrightness = 1f }
        VideoAlarmBrightnessDispose(activity, originalBrightness)
    }
    DisposableEffect(previewView) {
        val detector = VideoMotionDetector(
            context,
            lifecycleOwner,
            previewView,
            actionType,
            onActionProgress = { done, target, fraction, _, _, line, _, _ ->
                progress = fraction
                instruction = "$line  ($done / $target)"
            },
            onActionCompleted = onSuccess,
        )
        motionDetector.value = detector
        detector.start(targetDurationSec)
        VideoAlarmMotionDispose(detector, motionDetector)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
        Column(
            Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(Color.Black.copy(alpha = 0.6f)).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TronHudCaption(alarmTitle, color = TronGold)
            Text(instruction, color = Color.White, fontWeight = FontWeight.Bold)
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp))
            if (failsafeEnabled) {
                TextButton(onClick = onFailsafe) { Text("Emergency failsafe", color = Color.White) }
            }
        }
    }
}

private class VideoAlarmBrightnessDispose(
    private val activity: Activity?,
    private val originalBrightness: Float
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        activity?.window?.let {
            val layoutParams = activity?.window?.attributes
            layoutParams?.screenBrightness = originalBrightness
            it.attributes = layoutParams
        }
    }
}

private class VideoAlarmMotionDispose(
    private val detector: com.example.util.VideoMotionDetector,
    private val motionDetectorDelegate: MutableState<VideoMotionDetector?>
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        detector.stop()
        motionDetectorDelegate.value = null
    }
}
