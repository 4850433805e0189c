package com.example.ui.screens

/**
 * Call figures bucketed to one weekday.
 *
 * @property day the weekday.
 * @property averageSeconds average talk time, in seconds.
 * @property calls how many calls fell on this day.
 */
internal data class TalkWeekday(
    val day: Int,
    val averageSeconds: Int,
    val calls: Int,
)
