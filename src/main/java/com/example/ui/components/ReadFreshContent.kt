package com.example.ui.components

/** Read [freshContent] with [readDocument], or null when there is none. */
fun <T : Any> readFreshContent(freshContent: Map<String, Any?>?, readDocument: (Map<String, Any?>) -> T?): T? =
    freshContent?.let { readDocument(it) }
