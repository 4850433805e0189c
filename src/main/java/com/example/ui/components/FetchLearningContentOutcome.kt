package com.example.ui.components

import com.example.util.LearningContentResult
import com.example.util.LearningContentService

/** Fetches the content of [moduleId] through [LearningContentService.fetch]. */
suspend fun fetchLearningContentOutcome(moduleId: String): LearningContentResult =
    LearningContentService.fetch(moduleId)
