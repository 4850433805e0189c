/*
 * Picks one of two optional documents of any type and tags the pick with its source; the website
 * copy wins over the saved copy.
 */
package com.example.util

/**
 * The pure choice of which learning document a module renders.
 *
 * The website's copy wins when there is one; otherwise the saved copy; otherwise
 * nothing, so the caller falls back to its built-in content.
 */
object LearningContentChoice {

    /**
     * When both are present, the website copy is chosen whatever the saved copy's age.
     */
    fun <C : Any> choose(savedCopy: C?, fromWebsite: C?): LearningDocumentChoice<C?> = when {
        fromWebsite != null -> LearningDocumentChoice(fromWebsite, LearningContentSource.WEBSITE)
        savedCopy != null -> LearningDocumentChoice(savedCopy, LearningContentSource.SAVED_COPY)
        else -> LearningDocumentChoice(null, LearningContentSource.NONE)
    }
}
