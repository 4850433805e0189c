package com.example.util

/**
 * One document together with where it came from.
 */
data class LearningDocumentChoice<T>(
    val content: T,
    val source: LearningContentSource,
)
