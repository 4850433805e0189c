package com.example.ui.components

import com.example.util.LearningContentCache
import java.io.File

/** Write [content] into the offline cache for [moduleId]. */
fun writeLearningContentCache(cacheDir: File, moduleId: String, content: Map<String, Any?>): Boolean =
    LearningContentCache.write(cacheDir, moduleId, content)
