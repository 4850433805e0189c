package com.example.ui.screens

/** A time window for analytics, from [startMillis] to [endMillis]. */
data class AnalyticsWindow(
    val startMillis: Long,
    val endMillis: Long,
    /** Display title of the period. */
    val title: String,
    /** How the period reads inside a sentence; defaults to [title]. */
    val phrase: String = title,
    /** Whether the window spans the whole history. */
    val coversEverything: Boolean = false,
)
