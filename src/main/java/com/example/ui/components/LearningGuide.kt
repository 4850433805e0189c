/*
 * Holds one module's learning guide; every field defaults to empty, so a guide can be built
 * without any parts.
 */
package com.example.ui.components

/**
 * A learning guide for a module: title, summary, sections, practice questions and
 * study tips.
 */
data class LearningGuide(
    val title: String = "",
    val summary: String = "",
    val sections: List<LearningGuideSection> = emptyList(),
    val questions: List<LearningGuideQuestion> = emptyList(),
    val tips: List<String> = emptyList()
) {
    /**
     * A guide whose title and summary are blank or whitespace and whose lists are empty reports
     * false.
     */
    val hasContent: Boolean
        get() = title.isNotBlank() || summary.isNotBlank() || sections.isNotEmpty() ||
            questions.isNotEmpty() || tips.isNotEmpty()
}
