/*
 * Holds call counts and talk seconds for a current and previous period, with per-day lists and a
 * trend direction.
 */
package com.example.ui.screens

data class CallTrend(
    val currentCalls: Int = 0,
    val previousCalls: Int = 0,
    val changeCalls: Int = 0,
    val currentTalkSeconds: Int = 0,
    val previousTalkSeconds: Int = 0,
    val direction: TrendDirection = TrendDirection.LEVEL,
    val hasComparison: Boolean = false,
    val currentDays: List<TrendDay> = emptyList(),
    val previousDays: List<TrendDay> = emptyList()
)
