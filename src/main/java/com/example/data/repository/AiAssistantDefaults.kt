package com.example.data.repository

/**
 * The default answer to the AI-assistant question before the user has made any choice, and the
 * single rule that decides whether the assistant counts as on or off.
 */
object AiAssistantDefaults {
    /** True = the AI assistant is on until the user answers otherwise. */
    const val DEFAULT_ENABLED: Boolean = true

    /** A device that the user has never answered on. */
    fun freshAnswer(): AiAssistantAnswer = AiAssistantAnswer(enabled = DEFAULT_ENABLED, choiceMade = false)

    /** The answer once the user has given one. */
    fun answerGiven(enabled: Boolean): AiAssistantAnswer = AiAssistantAnswer(enabled = enabled, choiceMade = true)

    /**
     * What counts as on/off for a given answer.
     *
     * Before the user has answered anything, the default counts; after that, only what the user chose.
     */
    fun effective(answer: AiAssistantAnswer): Boolean = effectiveStored(
        choiceMade = answer.choiceMade,
        storedEnabled = answer.enabled,
    )

    /**
     * Same rule, but for a pair read from storage. The stored value only counts once the user has
     * answered; until then the default counts.
     */
    fun effectiveStored(choiceMade: Boolean, storedEnabled: Boolean): Boolean =
        if (choiceMade) storedEnabled else DEFAULT_ENABLED
}
