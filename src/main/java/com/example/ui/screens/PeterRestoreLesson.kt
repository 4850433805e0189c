/*
 * Reopens the lesson that saved progress says to reopen, as chosen by
 * PeterEnglishLessonRules.lessonToReopen over the ids of the loaded lessons. restoredLessonId
 * works as a one-shot latch, so once a restore has happened, later calls return early.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.util.PeterEnglishLessonRules
import com.example.util.PeterEnglishProgressFile

    /**
     * Reopens the lesson that was left open, but only while no lesson is open
     * and none has been restored yet. A lesson that is already open is never
     * redirected.
     */
    internal suspend fun restoreLessonIfNeeded(
        content: PeterEnglishContent,
        activeLessonId: MutableState<String?>,
        restoredLessonId: MutableState<String?>,
        progressFile: MutableState<PeterEnglishProgressFile>
    ) {
        if (activeLessonId.value != null) return
        if (restoredLessonId.value != null) return
        val progress = progressFile.value
        val lessonIds = content.lessons.map { it.id }
        // A null from the rules leaves both states untouched, so a later call can still try.
        val lessonId = PeterEnglishLessonRules.lessonToReopen(progress, lessonIds)
            ?: return
        // Setting the latch before opening means that closing the lesson later cannot bring it
        // back, because the check above stops any second restore.
        restoredLessonId.value = lessonId
        activeLessonId.value = lessonId
    }
