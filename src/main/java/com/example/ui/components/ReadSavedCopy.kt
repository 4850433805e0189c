package com.example.ui.components

import com.example.util.LearningContent
import com.example.util.LearningContentCache
import java.io.File

/** Read a previously-saved copy of [moduleId]'s content. */
fun readSavedCopy(cacheDir: File, moduleId: String): LearningContent? =
    LearningContentCache.readEntry(cacheDir, moduleId)
