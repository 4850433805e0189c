/*
 * Turns a loosely typed lesson map into lessons, dropping every row or question that lacks
 * required fields. Each nested map is wrapped in a LearningContent so its typed readers can be
 * reused. Answer indexes and the heart limit are validated through PeterEnglishProgress.
 */
package com.example.ui.screens

import com.example.util.LearningContent

/**
 * Reads a lesson document without assuming a schema beyond its field names.
 */
object PeterEnglishDocument {

    fun lessonsFrom(document: Map<String, Any?>): List<PeterEnglishLesson> {
        val root = read(document)
        // The "lessons" list is read only when "courses" yields no rows.
        val rows =
            root.objects("courses")
                .ifEmpty { root.objects("lessons") }

        return rows.mapNotNull { row ->
            val item = read(row)
            val id = item.string("id")
            val title = item.string("title")
            // A row needs both a non-blank id and a non-blank title, or the whole lesson is
            // skipped.
            if (id.isBlank() || title.isBlank()) return@mapNotNull null

            val questions =
                item.objects("questions").mapNotNull { question ->
                    val value = read(question)
                    val options = value.strings("options")
                    // A question needs at least two options and a non-blank prompt.
                    if (options.size < 2) return@mapNotNull null
                    val prompt = value.string("prompt")
                    if (prompt.isBlank()) return@mapNotNull null
                    // Reads correctIndex from the raw map so that both Number and String values
                    // reach correctAnswer; correctIndex 3 with three options is out of range and
                    // drops the question.
                    val correct =
                        PeterEnglishProgress.correctAnswer(
                            question["correctIndex"],
                            options.size,
                        ) ?: return@mapNotNull null
                    PeterQuizQuestion(
                        prompt = prompt,
                        scenario = value.string("scenario"),
                        options = options,
                        correctIndex = correct,
                        explanation = value.string("explanation"),
                        executiveTip = value.string("executiveTip"),
                    )
                }
            // Every lesson that is returned therefore has at least one valid question.
            if (questions.isEmpty()) return@mapNotNull null

            // Phrases are never filtered out, and only formalityScore gets a default when it is
            // blank.
            val phrases =
                item.objects("phraseVault").map { phrase ->
                    val value = read(phrase)
                    ProfessionalPhrase(
                        englishPhrase = value.string("englishPhrase"),
                        contextUsage = value.string("contextUsage"),
                        diplomaticMeaning = value.string("diplomaticMeaning")
                            .ifBlank { value.string("diomaticMeaning") },
                        formalityScore = value.string("formalityScore")
                            .ifBlank { "Executive / C-Suite" },
                    )
                }

            PeterEnglishLesson(
                id = id,
                title = title,
                subtitle = item.string("subtitle"),
                category = item.string("category").ifBlank { "Executive Leadership" },
                icon = item.string("icon").ifBlank { "💼" },
                xpReward = item.int("xpReward", 50),
                level = item.string("level").ifBlank { "Professional" },
                questions = questions,
                phraseVault = phrases,
            )
        }
    }

    /**
     * Falls back to DEFAULT_MAX_HEARTS when maxHearts is missing, unparsable or not positive.
     */
    fun maxHeartsFrom(document: Map<String, Any?>): Int =
        PeterEnglishProgress.maxHearts(document["maxHearts"])

    /**
     * Wraps a raw map only to use LearningContent's field readers; the id and fetch time are not
     * used by this object.
     */
    private fun read(document: Map<String, Any?>): LearningContent =
        LearningContent(moduleId = "", content = document, fetchedAtMillis = 0L)
}
