/*
 * Lists the three outcomes a calorie analysis result can carry.
 */
package com.example.ui.screens

enum class CalorieAnalysisStatus { READY, NOT_FOOD, COULD_NOT_WORK_OUT }
