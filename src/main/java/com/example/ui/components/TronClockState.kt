package com.example.ui.components

// Data class for cycling time variables
data class TronClockState(
    val nowMillis: Long,
    val timeLabel: String
)
