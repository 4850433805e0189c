/*
 * Shows a full-screen party light dialog: a background glow, a visualizer card and a control panel
 * all take their colour from one animated colour, and a coroutine loop moves that colour on at the
 * chosen tempo. The loop can also flash the rear torch in step with the colours. Compose state
 * holds the mode, tempo, pause flag, colour index and torch switch; changing the mode, tempo,
 * pause flag or torch switch restarts the loop. Cleanup runs in layers: the loop's finally block,
 * the pause button and a disposal effect each switch the torch off. A usage meter runs for exactly
 * as long as the dialog is in composition.
 */
package com.example.ui.components

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.screens.PersonalRunningCostLine
import com.example.ui.theme.AppShape
import com.example.util.FeatureUsageTracker
import com.example.util.SafeLog
import java.util.Locale
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Draws the dialog and drives its light show; onDismiss is called by both the platform dismiss
 * request and the close button, and the caller is expected to stop composing this dialog in
 * response.
 */
@Composable
fun DjPartyDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the meter starts once when the dialog enters composition and stops once
    // when it leaves, not on every recomposition.
    DisposableEffect(Unit) {
        // The key "DJ_PARTY" must match the one in onDispose and the featureKey passed to
        // PersonalRunningCostLine below, or starting, stopping and the cost line would refer to
        // different meters.
        FeatureUsageTracker.startLocalMeter(context, "DJ_PARTY", "DJ Party")
        onDispose { FeatureUsageTracker.stopLocalMeter(context, "DJ_PARTY") }
    }
    // Captured once and kept across recompositions, so the running-cost line always counts from
    // when the dialog first opened.
    val startTime = remember { System.currentTimeMillis() }

    // --- STATES ---
    var isPartyActive by remember { mutableStateOf(true) }
    // Tempo in beats per minute; only the tempo chips below change it, to 100, 128, 145 or 165.
    var selectedBpm by remember { mutableIntStateOf(128) }
    // Changing the mode restarts the light loop, because the mode is one of its keys.
    var selectedMode by remember { mutableStateOf(DjLightMode.DISCO_NEON) }
    // Phase flag for the two-phase modes: the strobe switches between white and a palette colour,
    // and the police beacon switches between red and blue.
    var isStrobeWhite by remember { mutableStateOf(false) }
    
    // TORCH SYNC: pulses the rear torch along with the light show! 🔦
    var isFlashlightSyncEnabled by remember { mutableStateOf(false) }

    // Multi-tier Disco Dance Neon Color Palette! 🎨
    val discoColors = remember {
        // The last entry must stay white: the strobe picks it through lastIndex, and the other
        // modes cycle modulo size - 1, so they only visit the first seven colours.
        listOf(
            Color(0xFFFF007F), // Neon Pink
            Color(0xFF00F0FF), // Cyan Neon
            Color(0xFF39FF14), // Acid Lime Green
            Color(0xFF8A2BE2), // Deep Violet
            Color(0xFFFFD700), // Gold
            Color(0xFFFF5E00), // Hot Red Orange
            Color(0xFF00FFFF), // Aqua
            Color(0xFFFFFFFF)  // Pure White Strobe!
        )
    }
    // Index into discoColors that the loop advances each tick; it is only read modulo the list
    // size.
    var currentColorIndex by remember { mutableIntStateOf(0) }

    // Camera2 hardware configurations! 🔦
    val cameraManager = remember {
        // A failed or unexpected system service lookup leaves this null, and every torch call
        // below then becomes a no-op.
        try {
            context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
        } catch (e: Exception) {
            null
        }
    }
    // Picks the first camera that faces back and reports a flash unit; it stays null if there is
    // none, if there is no manager, or if any query throws. All torch control depends on this id.
    val rearCameraId = remember(cameraManager) {
        cameraManager?.let { mgr ->
            try {
                mgr.cameraIdList.firstOrNull { id ->
                    val characteristics = mgr.getCameraCharacteristics(id)
                    val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                    // Compared with == true because the characteristic can be null, and null is
                    // treated as having no flash.
                    val hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                    facing == CameraCharacteristics.LENS_FACING_BACK && hasFlash
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    // Turn the torch off when the dialog leaves the screen! 🧹🔌
    DisposableEffect(Unit) {
        // Each torch call is wrapped, so an error while the dialog is being disposed is logged and
        // the rest of disposal still runs.
        onDispose {
            rearCameraId?.let { id ->
                cameraManager?.let { mgr ->
                    try { mgr.setTorchMode(id, false) } catch (e: Exception) { SafeLog.w("DjPartyDialog", "Something in this part did not work", e) }
                }
            }
        }
    }

    // Determine current fullscreen background color with a smooth color transition! 🌈
    val targetColor = if (selectedMode == DjLightMode.POLICE_BEACON) {
        // Police mode ignores currentColorIndex and uses only isStrobeWhite: true gives red, false
        // gives blue.
        if (isStrobeWhite) Color(0xFFFF0033) else Color(0xFF0066FF)
    } else {
        // The modulo keeps the lookup in range even if the index ever reaches or passes the list
        // size.
        discoColors[currentColorIndex % discoColors.size]
    }

    // The short tween in strobe mode (60 ms) makes colour changes look almost instant; other modes
    // fade over 180 ms. Both are shorter than any tick the loop can produce.
    val animatedColor by animateColorAsState(
        targetValue = targetColor,
        animationSpec = tween(durationMillis = if (selectedMode == DjLightMode.STROBE_RAVE) 60 else 180),
        label = "dj_light_color"
    )

    // --- LIGHT SHOW DRIVER LOOP! 🔦🎶 ---
    LaunchedEffect(isPartyActive, selectedBpm, selectedMode, isFlashlightSyncEnabled) {
        // Pausing restarts this effect with isPartyActive false, so it returns at once. The
        // previous run's finally block has already switched the torch off.
        if (!isPartyActive) return@LaunchedEffect
        // One beat in milliseconds, clamped to 120–800. For example, 128 BPM gives 60000 / 128 =
        // 468 ms, 100 gives 600 ms and 165 gives 363 ms. The chip values never reach either bound.
        val beatPeriodMs = (60000L / selectedBpm).coerceIn(120L, 800L)
        // Each run of the effect starts with the torch considered off, so the first sync tick
        // turns it on.
        var torchStrobeToggle = false
        
        try {
            // isActive ends the loop when the effect is cancelled by a key change or by leaving
            // composition. The pause flag is also checked in case it changes between restarts.
            while (isActive && isPartyActive) {
                // Shift colors based on selected light shows
                when (selectedMode) {
                    DjLightMode.DISCO_NEON -> {
                        // Steps through indices 0–6, since the modulus is 7. For example, from 6
                        // it wraps to 0, so plain disco never shows the white entry.
                        currentColorIndex = (currentColorIndex + 1) % (discoColors.size - 1) // cycle standard colors
                    }
                    DjLightMode.STROBE_RAVE -> {
                        isStrobeWhite = !isStrobeWhite
                        // On white ticks it jumps to the last (white) index. On the other ticks it
                        // moves one step on from the current index, modulo 7: after white at index
                        // 7, (7 + 1) % 7 gives 1.
                        currentColorIndex = if (isStrobeWhite) discoColors.lastIndex else (currentColorIndex + 1) % (discoColors.size - 1)
                    }
                    DjLightMode.POLICE_BEACON -> {
                        isStrobeWhite = !isStrobeWhite
                        // Sets the index to 0 or 1 to match the phase, but the police colour
                        // itself comes from isStrobeWhite in targetColor above.
                        currentColorIndex = if (isStrobeWhite) 0 else 1
                    }
                    DjLightMode.LASER_GLOW -> {
                        // Steps by two modulo 7. Because 7 is odd, it still visits every colour:
                        // 0, 2, 4, 6, 1, 3, 5, 0.
                        currentColorIndex = (currentColorIndex + 2) % (discoColors.size - 1) // smooth rapid laser tracks
                    }
                }

                // Pulse hardware torch in sync with the tempo! 🔦⚡
                if (isFlashlightSyncEnabled && rearCameraId != null && cameraManager != null) {
                    // Flips the torch on one tick and off on the next, so one full flash takes two
                    // ticks.
                    torchStrobeToggle = !torchStrobeToggle
                    try {
                        // A failure to set the torch is logged and the loop carries on, so the
                        // colours keep cycling even if the torch cannot be driven.
                        cameraManager.setTorchMode(rearCameraId, torchStrobeToggle)
                    } catch (e: Exception) { SafeLog.w("DjPartyDialog", "Something in this part did not work", e) }
                }

                // Wait one tick; strobe mode runs at double speed
                val activeTickMs = if (selectedMode == DjLightMode.STROBE_RAVE) (beatPeriodMs / 2) else beatPeriodMs
                // Strobe waits half a beat; for example, 468 ms at 128 BPM becomes 234 ms. delay
                // also lets the coroutine be cancelled, which sends control to the finally block.
                delay(activeTickMs)
            }
        } finally {
            // Cleanup on loop termination or cancellation
            if (rearCameraId != null && cameraManager != null) {
                // Runs on every exit path, including a restart caused by a key change. That means
                // switching mode or tempo briefly turns the torch off before the new run turns it
                // on again.
                try { cameraManager.setTorchMode(rearCameraId, false) } catch (e: Exception) { SafeLog.w("DjPartyDialog", "Something in this part did not work", e) }
            }
        }
    }

    // Plays a soundboard effect without blocking the UI! 🔊
    val playDjSound: (String) -> Unit = { soundType ->
        scope.launch {
            // Runs in the composition's coroutine scope, so a clip started here is cancelled along
            // with that scope when the dialog leaves composition.
            playDjSoundClip(soundType)
        }
    }

    // usePlatformDefaultWidth = false lets the dialog fill the screen. decorFitsSystemWindows =
    // false lets content draw behind the system bars, which is why the panel below adds inset
    // padding itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The constraints scope supplies maxHeight, which the visualizer sizing below needs. The
        // tags let UI tests find the fullscreen node and the pad controls.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF07090E))
                .testTag("dj_fullscreen_disco")
        ) {
            // Read here, because the nested layouts below may not reach the scope's size implicitly.
            val screenMaxHeight = maxHeight
            // 1. FULL SCREEN ANIMATED PULSING DISCO GLOW RADIAL BRUSH BACKGROUND! ✨🌕
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                animatedColor.copy(alpha = if (isPartyActive) 0.38f else 0.08f),
                                Color(0xFF07090E)
                            ),
                            radius = 1200f
                        )
                    )
            )

            // The top inset is the larger of the status bar and the display cutout. It is measured
            // here, as well as applied as padding, so the height calculation can subtract it.
            val cutoutTopPadding = WindowInsets.statusBars
                .union(WindowInsets.displayCutout)
                .asPaddingValues()
                .calculateTopPadding()
            // Subtracted from maxHeight together with the top inset and the 16 dp top padding to
            // find the usable height.
            val navBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

            // 2. ALWAYS-VISIBLE DISCO CONTROL PANEL! 🎛️🎧
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars.union(WindowInsets.displayCutout))
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 16.dp, end = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Top Banner controls row! 🪩
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Disco Ball Emoji Box
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(Brush.linearGradient(listOf(animatedColor, Color(0xFF00FFE0)))),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("🪩", fontSize = 22.sp)
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            Text(
                                text = "WhoCaller DJ Party",
                                color = Color.White,
                                fontSize = 19.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Status indicator dot
                                Box(
                                    modifier = Modifier
                                        .size(7.dp)
                                        .clip(CircleShape)
                                        .background(if (isPartyActive) Color(0xFF00E676) else Color(0xFFFF5252))
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    text = if (isPartyActive) "LIVE ON STAGE • $selectedBpm BPM" else "LIGHTS PAUSED",
                                    color = animatedColor,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // Shows the running cost of the meter started above, counting from
                            // startTime.
                            PersonalRunningCostLine(
                                featureKey = "DJ_PARTY",
                                label = "Party running",
                                startTimeMillis = startTime,
                                color = Color.White.copy(alpha = 0.75f)
                            )
                        }
                    }
                    // Close button representation inside widget itself! ✕
                    IconButton(
                        onClick = { onDismiss() },
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF1E2333))
                    ) {
                        // Does the same thing as a platform dismiss request: it hands control back
                        // to the caller through onDismiss.
                        TronIcon(Icons.Default.Close, "Close DJ", Modifier.size(16.dp))
                    }
                }

                // Size the visualizer card to the height left over after the fixed controls! 🪐
                val controlsHeight = 48.dp + 300.dp + 24.dp
                // The dialog height minus both insets and the top padding, floored at zero, then
                // minus 372 dp of fixed controls (48 + 300 + 24). For example, 800 dp − 24 − 48 −
                // 16 = 712, and 712 − 372 = 340 dp. On short screens the result can be negative.
                val availableHeight = (screenMaxHeight - cutoutTopPadding - navBottomPadding - 16.dp).coerceAtLeast(0.dp) - controlsHeight
                // Kept between 140 and 260 dp. With 340 dp available the card is 260 dp, and with
                // a negative value it is still 140 dp; the scrolling column then absorbs the
                // overflow.
                val visualizerCardHeight = availableHeight.coerceIn(140.dp, 260.dp)
                // Splits what is left over equally above and below the card. With 340 dp available
                // that is (340 − 260) / 2 = 40 dp each; when the card fills or exceeds the space,
                // the spacers are zero.
                val topSpacerHeight = ((availableHeight - visualizerCardHeight) / 2).coerceAtLeast(0.dp)
                val bottomSpacerHeight = topSpacerHeight

                Spacer(modifier = Modifier.height(topSpacerHeight))

                // The core Visual Music Stage! 🪩✨ Big fancy central canvas stage bank matching BPM!
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(visualizerCardHeight)
                        .padding(vertical = 12.dp),
                    shape = AppShape.cut(24.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF101420)),
                    border = BorderStroke(2.dp, animatedColor.copy(alpha = 0.85f))
                ) {
                    // The vertical gradient takes its top colour from animatedColor, so the card
                    // tints with each light change.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Brush.verticalGradient(listOf(animatedColor.copy(alpha = 0.5f), Color(0xFF0C0F18))))
                            .padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Headline that switches between the active and paused labels.
                            Text(
                                text = if (isPartyActive) "⚡ NEON DANCEFLOOR ⚡" else "PARTY PAUSED",
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 2.sp
                            )
                            Spacer(modifier = Modifier.height(14.dp))

                            // Epic Visualizer Equalizers! 📊
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f, fill = false)
                                    .height(90.dp)
                                    .padding(horizontal = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.Bottom
                            ) {
                                // Eighteen bars share the row width equally through weight(1f).
                                for (i in 0 until 18) {
                                    // Waveform function mimicking a music spectrum
                                    val heightFactor = if (isPartyActive) {
                                        // The sine is shifted into 0–1 by (x + 1) / 2. Each bar's
                                        // phase is offset by 0.7 rad, so neighbours differ and the
                                        // bars form a moving wave. The time is read during
                                        // composition, so the heights only change when this scope
                                        // recomposes, for example as the colour animates.
                                        val waveformVal = (sin((System.currentTimeMillis() / 140.0) + (i * 0.7)) + 1.0) / 2.0
                                        // The 0.18 floor keeps every bar visible; paused bars sit
                                        // a little lower, at a fixed 0.15.
                                        waveformVal.coerceIn(0.18, 1.0).toFloat()
                                    } else 0.15f

                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .fillMaxHeight(heightFactor)
                                            .clip(RoundedCornerShape(4.dp))
                                            .background(
                                                Brush.verticalGradient(listOf(Color.White, animatedColor, Color(0xFF00FFE0)))
                                            )
                                    )
                                }
                            }

                            Spacer(modifier = Modifier.height(10.dp))
                            // Uppercased with Locale.ROOT, so the mode title is not changed by the
                            // device locale's casing rules.
                            Text(
                                text = "${selectedMode.title.uppercase(Locale.ROOT)} • $selectedBpm BEATS PER MINUTE",
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 1.sp
                            )
                        }
                    }
                }

                // Mirrors the top spacer so the card stays centred in the space left over.
                Spacer(modifier = Modifier.height(bottomSpacerHeight))

                // Control Board panels matching Discotheque environments! 🎚️📻
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // 1. DJ Light Modes List Selector! 🕺💃
                    Column {
                        Text("LIGHTING EFFECT MODE", color = Color(0xFFA1A1AA), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        Spacer(modifier = Modifier.height(6.dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The mode cards follow the enum's declaration order. Each takes an
                            // equal share of the row.
                            DjLightMode.values().forEach { mode ->
                                val isModeSelected = selectedMode == mode
                                Card(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clickable {
                                            // Setting the mode recomposes the cards and restarts
                                            // the light loop from the new mode's first tick.
                                            selectedMode = mode
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        },
                                    shape = RoundedCornerShape(12.dp),
                                    colors = CardDefaults.cardColors(containerColor = if (isModeSelected) animatedColor.copy(alpha = 0.28f) else Color(0xFF161A26)),
                                    border = if (isModeSelected) BorderStroke(1.5.dp, animatedColor) else BorderStroke(1.dp, Color(0xFF262C3E))
                                ) {
                                    Column(
                                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Text(mode.icon, fontSize = 18.sp)
                                        Spacer(modifier = Modifier.height(3.dp))
                                        Text(
                                            text = mode.title,
                                            color = if (isModeSelected) Color.White else Color(0xFFA1A1AA),
                                            fontSize = 9.5.sp,
                                            fontWeight = if (isModeSelected) FontWeight.Bold else FontWeight.Normal,
                                            textAlign = TextAlign.Center,
                                            maxLines = 1
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // 2. BPM SPEEDS & TORCH SYNC! 🔦
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Speed selector
                        Column {
                            Text("TEMPO SPEED", color = Color(0xFFA1A1AA), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                            Spacer(modifier = Modifier.height(6.dp))
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // The only tempo values the UI offers; tapping one restarts the
                                // loop with a new beat period.
                                listOf(100, 128, 145, 165).forEach { bpmNum ->
                                    val selectedChip = selectedBpm == bpmNum
                                    Surface(
                                        modifier = Modifier.clickable {
                                            selectedBpm = bpmNum
                                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                        },
                                        shape = RoundedCornerShape(8.dp),
                                        color = if (selectedChip) animatedColor else Color(0xFF1E2333)
                                    ) {
                                        Text(
                                            text = "$bpmNum BPM",
                                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                            color = if (selectedChip) Color.Black else Color.White,
                                            fontSize = 11.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }

                        // Torch strobe toggle! 🔦🪩
                        Column(horizontalAlignment = Alignment.End) {
                            Text("TORCH STROBE", color = Color(0xFFA1A1AA), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                            Spacer(modifier = Modifier.height(4.dp))
                            // Toggling this restarts the loop. Turning it off also runs the loop's
                            // finally block, which leaves the torch off.
                            Switch(
                                checked = isFlashlightSyncEnabled,
                                onCheckedChange = {
                                    isFlashlightSyncEnabled = it
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                },
                                modifier = Modifier.height(30.dp),
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = Color.Black,
                                    checkedTrackColor = animatedColor
                                )
                            )
                        }
                    }

                    // 3. LOCAL SOUNDBOARD TRUNK! 🔊🎺
                    Column {
                        Text("PARTY SOUNDBOARD", color = Color(0xFFA1A1AA), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                        Spacer(modifier = Modifier.height(6.dp))

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("dj_party_soundboard"),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each entry holds an icon, a button label and the sound type string
                            // passed to playDjSound.
                            val djSounds = listOf(
                                Triple("📢", "Air Horn", "AIR_HORN"),
                                Triple("⚡", "Laser Blast", "LASER"),
                                Triple("🔊", "Bass Drop", "BASS_DROP"),
                                Triple("💿", "Scratch", "SCRATCH")
                            )
                            for ((icon, name, tag) in djSounds) {
                                // Haptic feedback fires before playback starts, and playback runs
                                // asynchronously in its own coroutine.
                                Button(
                                    onClick = {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        playDjSound(tag)
                                    },
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(52.dp)
                                        .testTag("dj_soundboard_pad"),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF181E2E),
                                        contentColor = Color.White
                                    ),
                                    border = BorderStroke(1.dp, animatedColor.copy(alpha = 0.5f)),
                                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)
                                ) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Text(icon, fontSize = 16.sp)
                                        Spacer(modifier = Modifier.height(2.dp))
                                        Text(
                                            text = name,
                                            fontSize = 9.sp,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1
                                        )
                                    }
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(6.dp))

                    // 4. CORE PLAY/PAUSE PARTY MODE ACTION BAR! ⚡⏸️
                    Button(
                        onClick = {
                            isPartyActive = !isPartyActive
                            if (!isPartyActive && rearCameraId != null && cameraManager != null) {
                                // Turns the torch off immediately on pause, without waiting for
                                // the restarted loop's finally block. Resuming does not touch the
                                // torch; the restarted loop turns it on at its first sync tick.
                                try { cameraManager.setTorchMode(rearCameraId, false) } catch (e: Exception) { SafeLog.w("DjPartyDialog", "Something in this part did not work", e) }
                            }
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp)
                            .testTag("dj_party_play_pause"),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isPartyActive) animatedColor else Color(0xFF00E676),
                            contentColor = Color.Black
                        )
                    ) {
                        // The icon and label show the action that a tap will perform, not the
                        // current state.
                        TronIcon(if (isPartyActive) Icons.Default.Pause else Icons.Default.PlayArrow, null, Modifier.size(20.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = if (isPartyActive) "Pause DJ Lights" else "Resume Party Lights",
                            fontSize = 14.5.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
                // Adds bottom space so the last button does not sit flush against the navigation
                // bar inset when the column is scrolled to its end.
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}
