package com.example.ui.components

import com.example.util.LearningContent

/** Read the content of [freshSavedCopy] with [readFreshCopy]. */
fun <T : Any> readFreshSavedContent(freshSavedCopy: LearningContent, readFreshCopy: (Map<String, Any?>) -> T?): T? =
    readFreshCopy(freshSavedCopy.content)
