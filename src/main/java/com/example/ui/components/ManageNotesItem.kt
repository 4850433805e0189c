/*
 * Renders one entry of a lazy list of templates. It looks up the template's hex in colorMap and
 * turns it into a Compose color when it parses. It then wraps TemplateSurfaceContent in a
 * translucent surface whose border uses that color. The raw hex and the shared state are passed
 * through for the content to use.
 */
package com.example.ui.components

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
import com.example.ui.theme.AppShape

@Composable
private fun LazyItemScope.ManageNotesItem(
    items: List<String>,
    index: Int,
    colorMap: Map<String, String>,
    templates: List<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    userPrefs: UserPreferencesRepository,
    hasInteracted: MutableState<Boolean>,
    selectedColorTemplate: MutableState<String>
) {
    val template = items[index]
    // This is null when colorMap has no entry for the template.
    val colorHex = colorMap[template]
    val color = colorHex?.let {
        try {
            Color(android.graphics.Color.parseColor(it))
        } catch (_: Exception) {
            null
        }
    }
    val innerPanel = AppShape.innerPanel
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = innerPanel,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        border = androidx.compose.foundation.BorderStroke(
            0.8.dp,
            color ?: MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f)
        )
    ) {
        TemplateSurfaceContent(
            template, color, templates,
            scope, userPrefs, hasInteracted, selectedColorTemplate, colorHex
        )
    }
}
