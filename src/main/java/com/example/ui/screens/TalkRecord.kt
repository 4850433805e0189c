package com.example.ui.screens

/**
 * One call in the time-talked window: who it was with, and for how long.
 *
 * @property label who the call was with.
 * @property seconds how long the call lasted, in seconds.
 */
data class TalkRecord(
    val label: String,
    val seconds: Int,
)
