/*
 * Holds one phone number's name with its call count, talk seconds and missed calls.
 */
package com.example.util

data class AnalyticsTopCaller(
    val phone: String,
    val name: String,
    val calls: Int,
    val talkSeconds: Int,
    val missedCalls: Int
)
