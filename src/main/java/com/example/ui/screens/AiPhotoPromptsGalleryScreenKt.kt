/*
 * Shows a gallery of AI photo prompts that LearningContentHost loads under the id "ai_prompts".
 * While nothing has been loaded it falls back to a built-in offline list, headed by an "All" entry
 * before the categories taken from that list. The screen holds all filter, search, selection and
 * refresh state and passes each value with its setter to AiPhotoPromptsGalleryContent, which
 * renders whatever gallery the host supplies. A refresh request bumps pageIndex, which the host
 * receives as resetKey.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.example.ui.components.LearningContentHost
import com.example.ui.components.LearningContentStatus

/**
 * Keeps categories in first-seen order and drops repeats, so prompts in categories A, B, A give A,
 * B and the fallback list becomes All, A, B.
 */
private val DEFAULT_PROMPT_CATEGORIES: List<String> =
    OFFLINE_FALLBACK_PROMPTS.map { it.category }.distinct()

@Composable
fun AiPhotoPromptsGalleryScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // "All" matches the first entry of the fallback category list.
    var category by remember { mutableStateOf("All") }
    var tagFilter by remember { mutableStateOf("All") }
    var query by remember { mutableStateOf("") }
    var selectedPrompt by remember { mutableStateOf<AiPhotoPromptItem?>(null) }
    var selectedTitle by remember { mutableStateOf<String?>(null) }
    var isRefreshing by remember { mutableStateOf(false) }
    // It is only ever incremented, so only its change matters, never its value.
    var pageIndex by remember { mutableIntStateOf(0) }

    // Back closes an open prompt first, and only leaves the screen when none is shown.
    BackHandler(enabled = true) {
        if (selectedPrompt != null) {
            selectedPrompt = null
        } else {
            onBack()
        }
    }

    LearningContentHost(
        contentId = "ai_prompts",
        fallback = AiPromptGallery(
            OFFLINE_FALLBACK_PROMPTS,
            listOf("All") + DEFAULT_PROMPT_CATEGORIES,
            null,
            false
        ),
        parser = ::toAiPromptGallery,
        resetKey = pageIndex,
        onStatusChange = { status: LearningContentStatus -> isRefreshing = status.isRefreshing }
    ) { gallery ->
        AiPhotoPromptsGalleryContent(
            gallery = gallery,
            category = category,
            onCategoryChange = { category = it },
            tagFilter = tagFilter,
            onTagFilterChange = { tagFilter = it },
            query = query,
            onQueryChange = { query = it },
            isRefreshing = isRefreshing,
            onRefresh = { pageIndex += 1 },
            selectedPrompt = selectedPrompt,
            onPromptSelect = { selectedPrompt = it },
            onPromptDismiss = { selectedPrompt = null },
            selectedTitle = selectedTitle,
            onTitleChange = { selectedTitle = it },
            onBack = onBack,
            modifier = modifier
        )
    }
}
