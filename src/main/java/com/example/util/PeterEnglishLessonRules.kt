/*
 * Holds the pure rules for lesson scoring and for a per-day progress file. forDay should be
 * applied before canAward or awarded so that the once-per-day award list is reset on a new day.
 * withProgress records a partly done lesson as the open one, and restore rebuilds it with hearts
 * adjusted for today. awarded drops that saved progress once points are granted.
 */
package com.example.util

/** Pure rules for the English lessons: scoring, daily progress and saved lessons. */
object PeterEnglishLessonRules {
    const val DEFAULT_MAX_HEARTS = 5

    fun pointsEarned(result: PeterEnglishModuleResult): Int {
        if (result.modulePoints <= 0 || result.totalQuestions <= 0 || result.correctAnswers <= 0) {
            return 0
        }
        val answered = result.correctAnswers.coerceAtMost(result.totalQuestions)
        // Points scale with the share of questions answered correctly and are truncated, and Long
        // arithmetic keeps the product from overflowing Int. For example, 30 points with 7 of 10
        // correct gives 21, and 10 points with 1 of 3 correct gives 3.
        return (result.modulePoints.toLong() * answered / result.totalQuestions).toInt()
    }

    fun finalScore(
        correctAnswersBeforeCurrent: Int,
        isCurrentSubmitted: Boolean,
        isCurrentCorrect: Boolean,
    ): Int {
        val priorScore = correctAnswersBeforeCurrent.coerceAtLeast(0)
        val currentScore = if (isCurrentSubmitted && isCurrentCorrect) 1 else 0
        return priorScore + currentScore
    }

    /**
     * A new day clears only the award list, while saved lessons and the open lesson id carry over.
     */
    fun forDay(file: PeterEnglishProgressFile, today: Long): PeterEnglishProgressFile =
        if (file.day == today) file
        else file.copy(day = today, awardedLessonIds = emptyList())

    fun canAward(file: PeterEnglishProgressFile, result: PeterEnglishModuleResult): Boolean =
        result.lessonId.isNotBlank() && result.lessonId !in file.awardedLessonIds

    fun awarded(file: PeterEnglishProgressFile, result: PeterEnglishModuleResult): PeterEnglishProgressFile {
        if (!canAward(file, result)) return file
        // Clears the open lesson only when it is the one just awarded, and drops that lesson's
        // saved progress.
        return file.copy(
            openLessonId = if (file.openLessonId == result.lessonId) "" else file.openLessonId,
            awardedLessonIds = (file.awardedLessonIds + result.lessonId).distinct(),
            lessons = file.lessons - result.lessonId,
        )
    }

    fun withProgress(file: PeterEnglishProgressFile, save: PeterEnglishLessonSave): PeterEnglishProgressFile {
        if (save.lessonId.isBlank()) return file
        return file.copy(openLessonId = save.lessonId, lessons = file.lessons + (save.lessonId to save))
    }

    fun restore(
        file: PeterEnglishProgressFile,
        lessonId: String,
        questionCount: Int,
        heartsToday: Int,
        today: Long,
    ): PeterEnglishLessonSave? {
        if (lessonId.isBlank() || questionCount <= 0) return null
        val save = file.lessons[lessonId] ?: return null
        if (save.questionIndex >= questionCount) return null
        // A save still on its first question and not yet submitted holds nothing worth restoring.
        if (save.questionIndex <= 0 && !save.isSubmitted) return null
        // Hearts saved today are capped at today's allowance, while a save from another day gets
        // the full allowance. For example, with heartsToday of 5, a save of 7 made today gives 5,
        // and a save of 2 made yesterday also gives 5.
        val hearts = if (save.savedOnDay == today) {
            save.heartsLeft.coerceIn(0, heartsToday.coerceAtLeast(0))
        } else {
            heartsToday.coerceAtLeast(0)
        }
        return PeterEnglishLessonSave(
            lessonId = lessonId,
            questionIndex = save.questionIndex.coerceAtLeast(0),
            correctAnswers = save.correctAnswers.coerceIn(0, questionCount),
            heartsLeft = hearts,
            savedOnDay = today,
            isSubmitted = save.isSubmitted,
            isCorrect = save.isCorrect,
        )
    }

    /** The saved open lesson to reopen, if it is still among the available ones. */
    fun lessonToReopen(
        file: PeterEnglishProgressFile,
        availableLessonIds: List<String>,
    ): String? = file.openLessonId.ifBlank { null }?.takeIf { it in availableLessonIds }
}
