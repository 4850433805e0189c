package com.example.ui.screens

import com.example.ui.components.LearningGuide

/**
 * The prompt gallery as fed to the screen: the prompts, the categories offered as filters, the
 * optional learning guide, and whether the prompts are published.
 */
internal data class AiPromptGallery(
    val prompts: List<AiPhotoPromptItem>,
    val categories: List<String>,
    val guide: LearningGuide?,
    val promptsArePublished: Boolean,
)
