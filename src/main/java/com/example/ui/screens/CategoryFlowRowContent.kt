/*
 * Draws one category's control buttons inside a flow row: move left, move right, color badge, and
 * rename and delete for non-default categories only. Each click handler is an action object built
 * inside remember and keyed on the values it captures, so a new handler is created whenever those
 * values change. The category's position in the list decides which move arrows are enabled.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.data.repository.UserPreferencesRepository
import com.example.ui.theme.AppTokens

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun FlowRowScope.CategoryFlowRowContent(
    categories: List<String>,
    cat: String,
    scope: CoroutineScope,
    prefs: UserPreferencesRepository,
    isDefault: Boolean,
    selectedColorCategory: MutableState<String?>,
    badgeColor: Color,
    renamingCategory: MutableState<String?>,
    renameInput: MutableState<String>,
) {
    // indexOf gives -1 when cat is not in the list, and that keeps the left arrow disabled.
    val index = categories.indexOf(cat)
    IconButton(
        onClick = remember(index, categories, cat, scope, prefs) {
            MoveLeftAction(index, categories, cat, scope, prefs)
        },
        modifier = Modifier.size(AppTokens.Layout.touchMin),
        enabled = index > 0,
    ) { CategoryArrowLeft(index) }

    IconButton(
        onClick = remember(index, categories, cat, scope, prefs) {
            MoveRightAction(index, categories, cat, scope, prefs)
        },
        modifier = Modifier.size(AppTokens.Layout.touchMin),
        enabled = index < categories.size - 1,
    ) { CategoryArrowRight(index, categories) }

    IconButton(
        onClick = remember(cat) { ColorPickAction(cat, selectedColorCategory) },
        modifier = Modifier.size(AppTokens.Layout.touchMin),
    ) { CategoryBadge(badgeColor) }

    // The default category can be neither renamed nor deleted
    if (!isDefault) {
        IconButton(
            onClick = remember(cat) { RenameAction(cat, renamingCategory, renameInput) },
            modifier = Modifier.size(AppTokens.Layout.touchMin),
        ) { Icon(Icons.Default.Edit, null, modifier = Modifier.size(16.dp)) }

        IconButton(
            onClick = remember(scope, prefs, cat, categories) {
                DeleteAction(scope, prefs, cat, categories)
            },
            modifier = Modifier.size(AppTokens.Layout.touchMin),
        ) { Icon(Icons.Default.Delete, null, modifier = Modifier.size(16.dp)) }
    }
}
