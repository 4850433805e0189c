/*
 * Carries one lesson's score, its answer counts and whether stamina ran out.
 */
package com.example.util

data class PeterEnglishModuleResult(
    val lessonId: String,
    val modulePoints: Int = 0,
    val correctAnswers: Int = 0,
    val totalQuestions: Int = 0,
    val ranOutOfStamina: Boolean = false,
)
