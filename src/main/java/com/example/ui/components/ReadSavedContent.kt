package com.example.ui.components

/** Read a previously-saved content [document] with [readDocument], or null when there is none. */
fun <T : Any> readSavedContent(document: Map<String, Any?>?, readDocument: (Map<String, Any?>) -> T?): T? =
    document?.let { readDocument(it) }
