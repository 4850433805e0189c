package com.example.ui.components

import com.example.util.LearningContentSource

/**
 * Status of the learning content shown: whether a refresh is in progress, whether
 * server content was reached, which [LearningContentSource] produced what is rendered,
 * whether the saved copy is out of date, and an optional [notice] to show on screen.
 */
data class LearningContentStatus(
    val isRefreshing: Boolean = false,
    val isServerContent: Boolean = false,
    val source: LearningContentSource = LearningContentSource.NONE,
    val isSavedCopyOutOfDate: Boolean = false,
    val notice: String? = null
)
