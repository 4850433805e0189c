package com.example.ui.screens

    // ─── Quiz Data Model ─────────────────────────────────────────────────────────

    data class PeterQuizQuestion(
        val prompt: String,
        val scenario: String,
        val options: List<String>,
        val correctIndex: Int,
        val explanation: String,
        val executiveTip: String
    )
