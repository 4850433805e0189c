/*
 * Carries a dish's calorie, nutrient, grade, advice and reasoning fields with a status.
 */
package com.example.ui.screens

/**
 * With no arguments, status is COULD_NOT_WORK_OUT and every nutrient figure is null.
 */
data class CalorieAnalysisResult(
    val status: CalorieAnalysisStatus = CalorieAnalysisStatus.COULD_NOT_WORK_OUT,
    val dishName: String = "",
    val caloriesKcal: Int? = null,
    val proteinG: Int? = null,
    val carbsG: Int? = null,
    val fatG: Int? = null,
    val fiberG: Int? = null,
    val healthGrade: String? = null,
    val advice: String = "",
    val reasoning: String = "",
    val denialReason: String? = null
)
