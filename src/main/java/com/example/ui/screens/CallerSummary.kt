/*
 * One caller's name and number with call count and total seconds.
 */
package com.example.ui.screens

data class CallerSummary(
    val name: String,
    val phone: String,
    val callCount: Int,
    val totalSeconds: Int
)
