/*
 * Holds one lesson's saved position, score, hearts and answer state, keyed by lesson id.
 */
package com.example.util

data class PeterEnglishLessonSave(
    val lessonId: String,
    val questionIndex: Int = 0,
    val correctAnswers: Int = 0,
    val heartsLeft: Int = 0,
    val savedOnDay: Long = 0L,
    val isSubmitted: Boolean = false,
    val isCorrect: Boolean = false,
)
