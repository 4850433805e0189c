/*
 * Enumerates the directions a call sample can have, including a missed direction.
 */
package com.example.util

enum class AnalyticsCallDirection {
    INCOMING,
    OUTGOING,
    MISSED
}
