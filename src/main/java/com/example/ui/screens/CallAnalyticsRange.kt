/*
 * Enumerates time windows for call analytics, from today through all time, plus custom.
 */
package com.example.ui.screens

enum class CallAnalyticsRange {
    TODAY,
    YESTERDAY,
    WEEK,
    MONTH,
    ALL_TIME,
    CUSTOM
}
