package com.example.ui.screens

import com.example.ui.theme.DoomAiSection
import com.example.ui.theme.DoomAiTextRamp

/**
 * The colours of one band: [ink] is the text ramp, and [parts] holds
 * the colours for each section.
 */
internal data class DoomAiBandColours(
    val ink: DoomAiTextRamp,
    val parts: Map<DoomAiSection, DoomAiPartColours>,
)
