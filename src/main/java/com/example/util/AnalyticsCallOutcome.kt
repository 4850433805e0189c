/*
 * Lists the outcomes a call sample can record, including an UNKNOWN value.
 */
package com.example.util

enum class AnalyticsCallOutcome {
    ANSWERED,
    MISSED,
    REJECTED,
    UNKNOWN
}
