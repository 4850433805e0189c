/*
 * Pairs a question with its answer; both default to empty strings.
 */
package com.example.ui.components

data class LearningGuideQuestion(
    val question: String = "",
    val answer: String = ""
)
