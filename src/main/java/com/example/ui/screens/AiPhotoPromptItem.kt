/*
 * Holds one photo prompt entry as an immutable value; only the first five fields are required, and
 * the rest fall back to defaults.
 */
package com.example.ui.screens

/**
 * As a data class, equals and copy cover every field, so two items with different copyCount values
 * are unequal.
 */
data class AiPhotoPromptItem(
    val id: String,
    val title: String,
    val category: String,
    val imageUrl: String,
    val prompt: String,
    val negativePrompt: String = "blurry, low quality, distorted, bad anatomy, deformed hands, extra limbs, watermark",
    val model: String = "FLUX.1-Dev",
    val aspectRatio: String = "9:16",
    val styleTags: List<String> = listOf("8K", "Photorealistic", "Studio Lighting"),
    val copyCount: Int = 0,
    val isFeatured: Boolean = false
)
