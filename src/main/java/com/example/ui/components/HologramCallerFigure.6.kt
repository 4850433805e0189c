package com.example.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext

/** ホログラムの大きな舞台。ループ像の上に走査線を重ねて表示する。 */
@Composable
private fun HologramBigHologramStage(
    active: Boolean,
    flicker: State<Float>,
    blink: State<Float>
) {
    // The context is read here during composition because the LaunchedEffect body below runs as a
    // coroutine and cannot read LocalContext itself.
    val context = LocalContext.current
    val loop = rememberHologramLoop()
    val still = rememberHologramStill()
    var head by remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on Unit, this loads the head once per entry into composition, and assigning head
    // recomposes the stage so it can stand in while still is null.
    LaunchedEffect(Unit) {
        head = ConsolePictures.head(context)
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // 蓄積テクスチャがまだ無い間は頭部画像で代用する。
        HologramLoopImage(
            loop,
            still ?: head,
            Modifier.fillMaxSize(),
            active
        )
        // Drawn after the loop image, so the scan lines sit on top; flicker and blink stay unread
        // State here, keeping their reads inside HologramScanLines.
        HologramScanLines(active, flicker, blink)
    }
}
