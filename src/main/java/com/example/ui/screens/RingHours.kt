package com.example.ui.screens

import androidx.compose.runtime.Immutable

/**
 * Saatlere göre cevaplanan ve toplam arama özeti.
 *
 * `bestHours` / `worstHours`: en iyi ve en kötü saatler.
 * `worstRatePercent`: en kötü saatin oranı (%).
 */
@Immutable
data class RingHours(
    val answeredTotal: Int = 0,
    val callsTotal: Int = 0,
    val bestHours: List<Int> = emptyList(),
    val worstHours: List<Int> = emptyList(),
    val worstRatePercent: Int = 100,
    val enoughData: Boolean = false,
)
