/*
 * Groups the parsed lessons, an optional learning guide and the daily heart limit.
 */
package com.example.ui.screens

import com.example.ui.components.LearningGuide

data class PeterEnglishContent(
    val lessons: List<PeterEnglishLesson>,
    val guide: LearningGuide?,
    val maxHearts: Int,
)
