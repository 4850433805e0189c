/*
 * Renders one row of a lazy category list, and the class itself is the composable item lambda, so
 * an instance can be passed wherever a `LazyItemScope.(Int) -> Unit` item content is expected.
 * Each call looks up the category at the index, works out its default status and optional color,
 * and draws a bordered panel. The row body is handed to `FavoriteCategoryRowContent`, along with
 * the shared `MutableState` holders for color selection and renaming, so every row reads and
 * writes the same state.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.FavoriteCategoryLogic
import com.example.ui.theme.AppShape

import kotlinx.coroutines.CoroutineScope

/**
 * Per-row content of the category list in `ManageFavoriteCategoriesDialog`:
 * renders the category at the given index as an inner rounded panel.
 */
internal class FavoriteCategoryItemContent(
    private val items: List<String>,
    private val defaultCategories: List<String>,
    private val colorMap: Map<String, String>,
    private val categories: List<String>,
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val selectedColorCategory: MutableState<String?>,
    private val renamingCategory: MutableState<String?>,
    private val renameInput: MutableState<String>,
) {
    /**
     * Called once per visible index, so these values are recomputed on each recomposition of the
     * row.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within `items`, so the item count given to the lazy list has to match
        // this list's size.
        val category = items[index]
        // Matching ignores case, so a category "work" counts as default when the defaults contain
        // "Work".
        val isDefault = defaultCategories.any { it.equals(category, ignoreCase = true) }
        val colorHex = FavoriteCategoryLogic.resolveCategoryColor(category, colorMap)
        // A malformed hex such as "#12" makes `parseColor` throw. That is caught and becomes null,
        // so the border falls back to the outlineVariant hairline instead of crashing.
        val categoryColor: Color? = colorHex?.let { hex ->
            try { Color(android.graphics.Color.parseColor(hex)) } catch (e: Exception) { null }
        }
        // Categories are shown as an inner rounded panel — surfaceVariant
        // fill + a thin border (the custom category color when set, otherwise
        // an outlineVariant hairline).
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShape.innerPanel,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(
                width = 0.8f.dp,
                color = categoryColor
                    ?: MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
            ),
        ) {
            // The `invoke` parameter named `scope` hides the `CoroutineScope` field, so the field
            // is reached through the qualified `this`.
            FavoriteCategoryRowContent(
                category = category,
                categoryColor = categoryColor,
                isDefault = isDefault,
                allCategories = categories,
                scope = this@FavoriteCategoryItemContent.scope,
                prefs = prefs,
                selectedColorCategory = selectedColorCategory,
                renamingCategory = renamingCategory,
                renameInput = renameInput,
                colorHex = colorHex,
            )
        }
    }
}
