/*
 * Renders a searchable prompt gallery inside a Compose Scaffold. It narrows the gallery's prompts
 * by category, model and free-text query, and opens a dialog for whichever prompt the caller marks
 * as selected. Every selection, query and dialog state arrives as a parameter with a matching
 * callback, so this code only reads values and forwards events. Theme colours are resolved once
 * here and passed to the top bar, body and dialog lambdas, so all three share one palette.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronGold

// Builds the prompt gallery content: filtering, colour choice, the top bar, the
// scaffold and the dialog for a selected prompt.
@Composable
private fun AiPhotoPromptsGalleryContent(
    gallery: AiPromptGallery,
    selectedCategory: String,
    onCategorySelected: (String) -> Unit,
    selectedModel: String,
    onModelSelected: (String) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    flat: Boolean,
    onRefresh: () -> Unit,
    selectedPrompt: AiPhotoPromptItem?,
    onPromptSelected: (AiPhotoPromptItem) -> Unit,
    onPromptDialogDismiss: () -> Unit,
    sharedTitle: String,
    onSharedTitleChange: (String) -> Unit,
    onSharePrompt: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val feedback = LocalHapticFeedback.current
    val prompts = gallery.prompts
    val categories = gallery.categories
    val usesPublishedPrompts = gallery.promptsArePublished
    // The filtered list is recomputed only when the prompts, category, model or query change, and
    // a prompt must pass all three tests. For example, category "Portrait", model "All" and query
    // "neon" keep a prompt whose category is "portrait" and whose title, prompt text or any style
    // tag contains "NEON" in any case.
    val filteredPrompts = remember(prompts, selectedCategory, selectedModel, searchQuery) {
        prompts.filter { prompt ->
            val categoryMatches = selectedCategory == "All" || prompt.category.equals(selectedCategory, ignoreCase = true)
            val modelMatches = selectedModel == "All" || prompt.model.equals(selectedModel, ignoreCase = true)
            // A blank query, including one of only whitespace, matches every prompt.
            val queryMatches = searchQuery.isBlank() ||
                    prompt.title.contains(searchQuery, ignoreCase = true) ||
                    prompt.prompt.contains(searchQuery, ignoreCase = true) ||
                    prompt.styleTags.any { it.contains(searchQuery, ignoreCase = true) }
            categoryMatches && modelMatches && queryMatches
        }
    }
    // "All" always comes first. Blank model names are dropped and duplicates collapsed, so models
    // ["b", "a", "b", ""] give ["All", "a", "b"].
    val models = remember(prompts) { listOf("All") + prompts.map { it.model }.filter { it.isNotBlank() }.distinct().sorted() }
    val bg = MaterialTheme.colorScheme.background
    val surface = MaterialTheme.colorScheme.surface
    val onSurface = MaterialTheme.colorScheme.onSurface
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val surfaceVariantMedium = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    val outlineSoft = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
    // In the Tron style, cards and the top bar are transparent with a gold border at 45% alpha;
    // otherwise they use the surface colour with the soft outline.
    val isTron = WhoCallerThemeStyle.isTron()
    val goldColor = if (isTron) tronGold else MaterialTheme.colorScheme.primary
    val cardColor = if (isTron) Color.Transparent else surface
    val cardBorder = if (isTron) tronGold.copy(alpha = 0.45f) else outlineSoft
    // Zero content insets mean the scaffold adds no system-bar padding, so paddingValues reflects
    // only the top bar.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            ,
        topBar = {
            Surface(
                color = if (isTron) Color.Transparent else surface,
                shadowElevation = 1.dp,
                border = BorderStroke(1.dp, cardBorder)
            ) {
                aiPhotoPromptsGalleryContentLambda2_0(onSharePrompt, onRefresh, onSurface, isTron, usesPublishedPrompts, onSurfaceVariant, flat)
            }
        },
        containerColor = bg,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        aiPhotoPromptsGalleryContentLambda3(bg, filteredPrompts, gallery, isTron, surface, outlineSoft, onPromptSelected, surfaceVariantMedium, onSurface, onSurfaceVariant, sharedTitle, feedback, context, onSharedTitleChange, cardColor, goldColor, cardBorder, searchQuery, onSearchQueryChange, categories, selectedCategory, onCategorySelected, models, selectedModel, onModelSelected, paddingValues)
    }
    // The dialog is shown only while selectedPrompt is non-null, so it stays open until the caller
    // clears the selection in onPromptDialogDismiss.
    selectedPrompt?.let { prompt ->
        val dismissDialog = remember(onPromptDialogDismiss) { { onPromptDialogDismiss() } }
        Dialog(
            onDismissRequest = dismissDialog
        ) {
            aiPhotoPromptsGalleryContentLambda4_1(isTron, surface, outlineSoft, prompt, onSurfaceVariant, surfaceVariantMedium, onPromptDialogDismiss, onSurface, goldColor, feedback, context)
        }
    }
}
