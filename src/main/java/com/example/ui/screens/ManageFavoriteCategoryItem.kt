/*
 * Draws one row of the favourite-category manager, showing the category's colour dot, its name and
 * a default badge, then a wrapping row of action buttons, a colour picker and a rename field. The
 * selected-colour and renaming states are owned by the caller and shared across all rows. Each row
 * compares those values with its own name, so at most one row shows each inline editor. All
 * changes are sent to the repository inside coroutines started on the given scope. The screen is
 * expected to re-render from the repository's data, so this row never edits the categories list it
 * was given.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.repository.UserPreferencesRepository
import com.example.ui.theme.AppShape

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Renders a single category: the coloured dot, name, an optional default badge,
// the FlowRow of action chips, and the inline colour picker and rename input.
@Composable
internal fun ManageFavoriteCategoryItem(
    cat: String,
    badgeColor: Color?,
    isDefault: Boolean,
    categories: List<String>,
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    selectedColorCategory: MutableState<String>,
    renamingCategory: MutableState<String>,
    renameInput: MutableState<String>,
    customHex: String,
) {
    // The outer Column holds the header and the chips, followed by the picker and rename panels,
    // which appear only when the shared state names this category.
    Column(modifier = Modifier.padding(10.dp)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The dot falls back to the theme primary colour when no badge colour is stored,
                // so an uncoloured category still shows a visible marker.
                Box(
                    modifier = Modifier
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(badgeColor ?: MaterialTheme.colorScheme.primary)
                )
                Spacer(Modifier.width(8.dp))
                // Weight with fill set to false lets a long name shrink and end in an ellipsis
                // while keeping the Default badge right beside it rather than pushed to the far
                // edge.
                Text(
                    cat, color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (isDefault) {
                    Spacer(Modifier.width(6.dp))
                    Surface(
                        shape = AppShape.chip,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Text(
                            "Default", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            // Action chips
            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Color chip (opens hex picker)
                TextButton(onClick = {
                    selectedColorCategory.value = if (selectedColorCategory.value == cat) "" else cat
                }) { Text("🎨 Color", fontSize = 11.sp, maxLines = 1) }
                // Edit chip
                TextButton(onClick = {
                    renamingCategory.value = cat
                    renameInput.value = cat
                }) { Text("✏️ Edit", fontSize = 11.sp, maxLines = 1) }
                // Rename chip
                TextButton(onClick = {
                    renamingCategory.value = cat
                    renameInput.value = cat
                }) { Text("Rename", fontSize = 11.sp, maxLines = 1) }
                // Move left
                val idx = categories.indexOf(cat)
                // The idx value is read during composition and captured by both move lambdas, so a
                // tap acts on the list as it was when this row was drawn.
                TextButton(onClick = {
                    if (idx > 0) {
                        val list = categories.toMutableList()
                        // Swaps with the neighbour on the left by working on a copy; for example,
                        // categories [A, B, C] with cat C (idx 2) become [A, C, B] and are saved
                        // as the new order.
                        val t = list[idx]; list[idx] = list[idx - 1]; list[idx - 1] = t
                        scope.launch { prefs.updateFavoriteCategories(list) }
                    }
                }) { Text("◀ Left", fontSize = 11.sp, maxLines = 1) }
                // Move right
                TextButton(onClick = {
                    if (idx < categories.size - 1) {
                        // This mirrors the left move, and the size minus one bound keeps the last
                        // item in place; with [A, B, C] and cat A (idx 0) the saved order is [B,
                        // A, C].
                        val list = categories.toMutableList()
                        val t = list[idx]; list[idx] = list[idx + 1]; list[idx + 1] = t
                        scope.launch { prefs.updateFavoriteCategories(list) }
                    }
                }) { Text("Right ▶", fontSize = 11.sp, maxLines = 1) }
                // Delete (never removes the last category)
                if (categories.size > 1) {
                    TextButton(onClick = {
                        scope.launch {
                            // Filtering by value removes every entry equal to cat, and the stored
                            // colour is cleared only after the new list is saved, since both run
                            // in order inside one coroutine.
                            val updated = categories.filter { it != cat }
                            prefs.updateFavoriteCategories(updated)
                            prefs.clearFavoriteCategoryColorHex(cat)
                        }
                    }) { Text("Delete", fontSize = 11.sp, color = MaterialTheme.colorScheme.error, maxLines = 1) }
                }
            }
        }

        // ── Inline Hex color picker (shown when 🎨 Color is selected for this category).
        if (selectedColorCategory.value == cat) {
            Spacer(Modifier.height(8.dp))
            @OptIn(ExperimentalLayoutApi::class)
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Preset hex swatches
                listOf("#D45079","#FF6B6B","#4ECDC4","#45B7D1","#FFA07A","#98D8C8","#F7DC6F","#BB8FCE","#888888").forEach { hex ->
                    val swatch = parseFavoriteCardHexColor(hex) ?: Color.Gray
                    // Each preset hex string is turned into a Color by parseFavoriteCardHexColor
                    // and falls back to gray when that returns null, but the raw hex string is
                    // what gets saved.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(swatch)
                            .clickable {
                                // The save runs asynchronously while the picker closes at once, so
                                // the dot may keep its old colour until the repository emits the
                                // new value.
                                scope.launch { prefs.setFavoriteCategoryColorHex(cat, hex) }
                                selectedColorCategory.value = ""
                            }
                    )
                }
                // Clear color
                Surface(
                    modifier = Modifier.clickable {
                        // Choosing None removes the stored colour, so the header dot goes back to
                        // the theme primary fallback.
                        scope.launch { prefs.clearFavoriteCategoryColorHex(cat) }
                        selectedColorCategory.value = ""
                    },
                    shape = AppShape.chip,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Text("None", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                }
            }
        }

        // ── Inline Rename input (shown when Rename is tapped).
        if (renamingCategory.value == cat) {
            // The Edit and Rename chips both set renamingCategory and seed renameInput with the
            // current name, so either one opens this field already filled.
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text is kept in the shared renameInput state rather than local state, and it
                // stays as typed until the next Edit or Rename tap seeds it again.
                OutlinedTextField(
                    value = renameInput.value,
                    onValueChange = { renameInput.value = it },
                    modifier = Modifier.weight(1f),
                    shape = AppShape.chip,
                    singleLine = true,
                )
                // The name is trimmed and then rejected if it is empty, unchanged or already in
                // the list, which keeps category names unique; for example, "  Work " becomes
                // "Work" and is saved only if no other category is called Work.
                Button(
                    onClick = {
                        val newName = renameInput.value.trim()
                        if (newName.isNotEmpty() && newName != cat && newName !in categories) {
                            scope.launch {
                                // Mapping in place keeps the renamed category at the same position
                                // in the order, so [A, B, C] with B renamed to D saves [A, D, C].
                                prefs.updateFavoriteCategories(categories.map { if (it == cat) newName else it })
                            }
                        }
                        renamingCategory.value = ""
                    },
                    modifier = Modifier.height(36.dp),
                    shape = AppShape.chip,
                ) { Text("Save", fontSize = 12.sp) }
            }
        }
    }
}

/**
 * Stores [categories] as the new category list: a name that left the list is removed (its
 * favourites fall back to "Others"), a renamed one is renamed in place (its favourites follow), a
 * new one is added, and the list's order becomes the saved order.
 */
private suspend fun UserPreferencesRepository.updateFavoriteCategories(categories: List<String>) {
    val before = getFavoriteCategoriesOrderSync().ifEmpty { getCustomFavoriteCategoriesSync().toList() }
    val gone = before.filter { it !in categories }
    val added = categories.filter { it !in before }
    if (gone.size == 1 && added.size == 1) {
        renameCustomFavoriteCategory(gone[0], added[0])
    } else {
        gone.forEach { removeCustomFavoriteCategory(it) }
        added.forEach { addCustomFavoriteCategory(it) }
    }
    setFavoriteCategoriesOrder(categories)
}

private suspend fun UserPreferencesRepository.setFavoriteCategoryColorHex(category: String, hex: String) =
    setFavoriteCategoryColor(category, hex)

/** A blank colour reads back as none, so the dot returns to the theme colour. */
private suspend fun UserPreferencesRepository.clearFavoriteCategoryColorHex(category: String) =
    setFavoriteCategoryColor(category, "")

/** Parses "#RRGGBB" / "#AARRGGBB" into a [Color], or null on bad input. */
private fun parseFavoriteCardHexColor(hex: String): Color? =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()
