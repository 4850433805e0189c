/*
 * Lays out the large caller figure inside a BoxWithConstraints and picks one of three arrangements
 * from showIdentity and identityBelow: the figure alone in a centred square, the figure at the top
 * with a caption stacked beneath it, or the figure with the caption laid over its bottom edge as a
 * gradient-backed band. Square sizes come from HologramFigureLayout.plan or
 * rememberIdentityBelowPlan, both fed by the measured maxWidth and maxHeight. Every branch draws
 * the artwork through HologramBigFigureArtwork with the same scale and alpha states, and draws the
 * aura only when animationsEnabled is true.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Darkest stop of the overlay band's gradient when animations are on, always used at 0.88 alpha.
 */
private val BAND_SCRIM_DARK = Color(0xFF01060D)

// Content of the big caller figure's BoxWithConstraints: picks one of three layouts
// (figure only, identity below the figure, identity as a band over the figure).
@Composable
fun BoxWithConstraintsScope.HologramBigCallerFigureContent(
    showIdentity: Boolean,
    identityBelow: Boolean,
    callerName: String,
    phoneNumber: String?,
    showPhoneNumber: Boolean,
    animationsEnabled: Boolean,
    figureBitmap: ImageBitmap?,
    figureActive: Boolean,
    scale: State<Float>,
    alpha: State<Float>,
) {
    // Everything below is sized against the measured space.
    val containerWidthDp = maxWidth.value
    // These are plain Float dp values so they can serve as remember keys, and a plan is recomputed
    // only when the measured size changes.
    val containerHeightDp = maxHeight.value

    // When showIdentity is false this branch is taken whatever identityBelow holds, so
    // identityBelow only chooses between the two identity layouts.
    if (!showIdentity) {
        val plan = remember(containerWidthDp, containerHeightDp) {
            HologramFigureLayout.plan(containerWidthDp, containerHeightDp)
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            contentAlignment = Alignment.Center,
        ) {
            // The inner Box is exactly plan.sideDp square and centred, and the outer clipToBounds
            // keeps a square larger than the container from drawing outside it.
            Box(
                modifier = Modifier.size(plan.sideDp.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (animationsEnabled) {
                    // matchParentSize gives the aura the square's size without adding to the Box's
                    // own measurement.
                    HologramAura(Modifier.matchParentSize(), true)
                }
                HologramBigFigureArtwork(
                    figureBitmap,
                    callerName,
                    plan.sideDp,
                    animationsEnabled,
                    figureActive,
                    scale,
                    alpha,
                )
            }
        }
    } else if (identityBelow) {
        // The figure sits at the top and the caller identity fills the space
        // beneath; when the identity doesn't fit, the caption scrolls.
        val bandPlan = rememberIdentityBelowPlan(
            maxWidth,
            maxHeight,
            callerName,
            phoneNumber,
            showPhoneNumber,
            animationsEnabled,
        )
        // The scroll state is created on every pass through this branch but is attached only when
        // bandPlan.bandScrolls is true.
        val bandScroll = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Here the square uses faceSideDp from the band plan rather than HologramFigureLayout,
            // so the figure shrinks to leave room for the caption below.
            Box(
                modifier = Modifier.size(bandPlan.faceSideDp.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (animationsEnabled) {
                    HologramAura(Modifier.matchParentSize(), true)
                }
                HologramBigFigureArtwork(
                    figureBitmap,
                    callerName,
                    bandPlan.faceSideDp,
                    animationsEnabled,
                    figureActive,
                    scale,
                    alpha,
                )
            }
            // The gap from the band plan separates the figure from the caption and is counted in
            // that plan's fit.
            Spacer(Modifier.height(bandPlan.gapDp.dp))
            // Only this layout passes explicit name and number sizes. The overlay layout omits
            // them and gets the caption's defaults.
            HologramBigFigureCaption(
                callerName,
                phoneNumber,
                maxWidth,
                showPhoneNumber,
                bandPlan.nameSizeSp.sp,
                bandPlan.numberSizeSp.sp,
                Modifier
                    .fillMaxWidth()
                    .then(if (bandPlan.bandScrolls) Modifier.verticalScroll(bandScroll) else Modifier),
            )
        }
    } else {
        // This is the same keyed plan as the figure-only layout, so both give an equal figure side
        // for an equal container.
        val plan = remember(containerWidthDp, containerHeightDp) {
            HologramFigureLayout.plan(containerWidthDp, containerHeightDp)
        }
        // ── The figure, with the caller identity as a band across its bottom ─
        Box(
            modifier = Modifier.fillMaxSize().clipToBounds(),
            contentAlignment = Alignment.Center,
        ) {
            // Ambient aura, present only with full motion.
            if (animationsEnabled) {
                HologramAura(Modifier.matchParentSize(), true)
            }

            // With no square wrapper here, the artwork is centred in the full container, and the
            // aura above fills the whole container rather than the figure's square.
            HologramBigFigureArtwork(
                figureBitmap,
                callerName,
                plan.sideDp,
                animationsEnabled,
                figureActive,
                scale,
                alpha,
            )

            // The band is a slice of the bottom of the frame, never taller than
            // the frame itself.
            val bandScrims = if (animationsEnabled) {
                // Transparent over the upper span, fading into the dark band colour.
                listOf(
                    Color.Transparent,
                    Color.Transparent,
                    BAND_SCRIM_DARK.copy(alpha = 0.88f),
                )
            } else {
                // Without motion, the scrim is built from the theme surface colour at rising alpha
                // (0.3, 0.74 and 0.95 from top to bottom) instead of the dark band colour.
                val surface = MaterialTheme.colorScheme.surface
                listOf(surface.copy(alpha = 0.3f), surface.copy(alpha = 0.74f), surface.copy(alpha = 0.95f))
            }
            // The band's height follows the caption, capped at the container's maxHeight, and it
            // is pinned to the bottom centre over the artwork.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // Scrim behind the caption.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Brush.verticalGradient(bandScrims)),
                )
                // The caption alone sets the band's height, because the scrim Box uses
                // matchParentSize and takes no part in measuring.
                HologramBigFigureCaption(
                    callerName,
                    phoneNumber,
                    maxWidth,
                    showPhoneNumber,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
