package com.example.ui.screens

// ── UI helpers ─────────────────────────────────────────────────────────────────

data class DayBucket(val label: String, val callCount: Int)
