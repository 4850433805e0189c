package com.example.util

/**
 * One contact worth calling right now, and *why*.
 *
 * @property reason short human-facing explanation.
 * @property score higher = more urgent.
 */
data class NextToTalkCandidate(
    val phone: String,
    val name: String,
    val company: String,
    val reason: String,
    val score: Int,
    val stageLabel: String,
    val quotationNumber: String,
    val quotationAmount: Double,
    val leadStatus: String,
    val lastContactedMillis: Long,
    val daysSinceLastContact: Int
)
