/*
 * Converts saved lesson progress to and from the JSON text stored under KEY. encode flattens each
 * lesson into a map of plain values and passes the whole tree to LearningJson.write. decode parses
 * that text back through LearningContent accessors. Null, blank or unparsable text yields a
 * default PeterEnglishProgressFile.
 */
package com.example.util

object PeterEnglishLessonStore {
    const val KEY = "lesson_progress"

    fun encode(file: PeterEnglishProgressFile): String {
        // A linked map writes lessons in the same order that file.lessons iterates them.
        val lessons = linkedMapOf<String, Map<String, Any?>>()
        file.lessons.forEach { (id, item) ->
            lessons[id] = mapOf(
                "questionIndex" to item.questionIndex.toLong(),
                "correctAnswers" to item.correctAnswers.toLong(),
                "heartsLeft" to item.heartsLeft.toLong(),
                "savedOnDay" to item.savedOnDay,
                "isSubmitted" to item.isSubmitted,
                "isCorrect" to item.isCorrect,
            )
        }
        return LearningJson.write(
            mapOf(
                "day" to file.day,
                "openLessonId" to file.openLessonId,
                "awardedLessonIds" to file.awardedLessonIds.toList(),
                "lessons" to lessons,
            ),
        )
    }

    fun decode(text: String?): PeterEnglishProgressFile {
        val raw = text?.trim().orEmpty()
        if (raw.isEmpty()) return PeterEnglishProgressFile()

        val content = LearningContent("", LearningJson.parseObject(raw) ?: return PeterEnglishProgressFile(), 0L)
        val lessons = linkedMapOf<String, PeterEnglishLessonSave>()
        // Entries that are not maps, or that have blank ids, are skipped one by one, so they never
        // fail the whole decode.
        content.map("lessons").forEach { (id, value) ->
            val map = value as? Map<String, Any?> ?: return@forEach
            if (id.isBlank()) return@forEach
            val item = LearningContent("", map, 0L)
            lessons[id] = PeterEnglishLessonSave(
                lessonId = id,
                questionIndex = item.int("questionIndex").coerceAtLeast(0),
                correctAnswers = item.int("correctAnswers").coerceAtLeast(0),
                heartsLeft = item.int("heartsLeft").coerceAtLeast(0),
                savedOnDay = item.long("savedOnDay"),
                isSubmitted = item.boolean("isSubmitted"),
                isCorrect = item.boolean("isCorrect"),
            )
        }
        return PeterEnglishProgressFile(
            day = content.long("day"),
            openLessonId = content.string("openLessonId"),
            awardedLessonIds = content.strings("awardedLessonIds").filter { it.isNotBlank() },
            lessons = lessons,
        )
    }
}
