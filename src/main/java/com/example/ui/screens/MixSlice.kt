/*
 * Pairs a labelled count with a section and quiet flag, usable only within this file.
 */
package com.example.ui.screens

import com.example.ui.theme.DoomAiSection

private data class MixSlice(
    val label: String,
    val count: Int,
    val section: DoomAiSection,
    val quiet: Boolean
)
