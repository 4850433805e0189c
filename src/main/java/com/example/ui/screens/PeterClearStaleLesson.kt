/*
 * Removes the open lesson's entry from saved progress once that lesson can no longer be found in
 * the loaded content, then clears the open id. The change to saved progress goes through the
 * caller's updateProgress transform.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.util.LearningContentSource
import com.example.util.PeterEnglishProgressFile

    /**
     * Closes an open lesson that no longer exists in the content we are showing,
     * and drops its saved progress.
     */
    internal suspend fun clearStaleActiveLesson(
        activeLesson: PeterEnglishLesson?,
        updateProgress: (transform: (PeterEnglishProgressFile) -> PeterEnglishProgressFile) -> Unit,
        activeLessonId: MutableState<String?>,
        contentSource: MutableState<LearningContentSource>
    ) {
        val openId = activeLessonId.value ?: return
        // A non-null activeLesson means the open id still resolves, so nothing is stale.
        if (activeLesson != null) return
        // With no content source loaded, a missing lesson proves nothing, so its progress is kept.
        if (contentSource.value == LearningContentSource.NONE) return

        // Saved progress marks no open lesson with an empty string, while the in-memory state uses
        // null. The minus operator removes openId from lessons.
        updateProgress { progress ->
            progress.copy(openLessonId = "", lessons = progress.lessons - openId)
        }
        activeLessonId.value = null
    }
