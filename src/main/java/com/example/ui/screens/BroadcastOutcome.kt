package com.example.ui.screens

/** Counts of sent, failed and skipped deliveries of a broadcast. */
data class BroadcastOutcome(val sent: Int, val failed: Int, val skipped: Int)
