/*
 * Holds one module's fetch outcome. isPublished looks only at content, so a result carrying an
 * error is never checked for it.
 */
package com.example.util

/**
 * The outcome of fetching one module's section. A failed fetch is a normal result
 * with [content] left null and [error] set.
 */
data class LearningContentResult(
    val moduleId: String,
    val content: Map<String, Any?>? = null,
    val rawBody: String? = null,
    val fetchedAtMillis: Long = 0L,
    val error: String? = null
) {
    val isPublished: Boolean get() = content != null
}
