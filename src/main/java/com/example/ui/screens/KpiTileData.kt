/*
 * Private immutable tile record of label, value and note text, tied to a DoomAiSection.
 */
package com.example.ui.screens

import com.example.ui.theme.DoomAiSection

private data class KpiTileData(
    val label: String,
    val value: String,
    val note: String,
    val section: DoomAiSection
) {
}
