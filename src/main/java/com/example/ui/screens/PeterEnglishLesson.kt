/*
 * Holds one parsed lesson: its display fields, XP reward, level, the quiz questions and an
 * optional phrase vault.
 */
package com.example.ui.screens

data class PeterEnglishLesson(
    val id: String,
    val title: String,
    val subtitle: String,
    val category: String,
    val icon: String,
    val xpReward: Int = 50,
    val level: String = "Professional",
    val questions: List<PeterQuizQuestion>,
    val phraseVault: List<ProfessionalPhrase> = emptyList()
)
