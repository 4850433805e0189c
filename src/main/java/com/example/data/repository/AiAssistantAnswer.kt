package com.example.data.repository

/**
 * The user's saved answer to the AI-assistant question: whether the assistant is enabled, and
 * whether the user has made a choice at all.
 */
data class AiAssistantAnswer(
    val enabled: Boolean,
    val choiceMade: Boolean,
)
