package com.example.ui.screens

/**
 * The longest and shortest calls in a window.
 *
 * @property longest the longest call, or null when there is none.
 * @property shortest the shortest call, or null when there is none.
 */
data class TalkExtremes(
    val longest: TalkRecord?,
    val shortest: TalkRecord?,
)
