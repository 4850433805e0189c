package com.example.util

/**
 * Resolved currency info for the payer's phone.
 *
 * @param rateFromInr rupee-anchored exchange rate (1.0 for INR). Display
 *   figures come from the backend-published breakdown, not from this rate;
 *   it is carried only as published backend metadata.
 * @param subunitFactor 100 for 2-decimal currencies like EUR/GBP/USD; 1 for
 *   zero-decimal currencies like JPY/KRW/VND.
 * @param minSubunit the smallest unit the local currency can render.
 */
data class CurrencyInfo(
    val code: String,
    val symbol: String,
    val rateFromInr: Double,
    val subunitFactor: Int,
    val minSubunit: Int,
    val name: String,
    val dialPrefixes: List<String>
)
