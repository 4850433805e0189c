/*
 * Holds the saved progress that PeterEnglishLessonStore encodes and decodes, and is empty by
 * default.
 */
package com.example.util

data class PeterEnglishProgressFile(
    val day: Long = 0L,
    val openLessonId: String = "",
    val awardedLessonIds: List<String> = emptyList(),
    val lessons: Map<String, PeterEnglishLessonSave> = emptyMap(),
)
