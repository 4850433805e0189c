/*
 * Pairs each report chapter's heading with its DoomAiSection; entries lists them in declaration
 * order, headline first.
 */
package com.example.ui.screens

import com.example.ui.theme.DoomAiSection

internal enum class DoomAiChapter(
    val title: String,
    val section: DoomAiSection,
) {
    HEADLINE("The headline", DoomAiSection.HEADLINE),
    OUTCOME("What became of the calls", DoomAiSection.OUTCOME),
    CALLERS("Who called you", DoomAiSection.CALLERS),
    TIMING("When you talk", DoomAiSection.TIMING),
    CHANNELS("Where the calls came in", DoomAiSection.CHANNELS),
}
