/*
 * Draws one row of a tag list as a chip-shaped, clickable Surface holding a checkbox and the tag's
 * text. The caller owns two MutableState holders: the set of tentatively selected tags and an
 * interaction flag. Clicking the row and ticking the checkbox both run the same toggle. That
 * toggle sets the flag and writes back a new set with the tag added or removed. Because each write
 * replaces the whole set, every row reading it recomposes, so fill, border and checkbox stay in
 * step with the shared selection.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens

/**
 * Holds no state of its own; both MutableState references are shared with the caller, who reads
 * the result after the user is done.
 */
internal class TagFilterItemContent(
    private val items: List<String>,
    private val tempSelectedTags: MutableState<Set<String>>,
    private val hasInteracted: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.TagFilterItem(index: Int) {
        // Index must lie within items, or the lookup throws.
        val tag = items[index]
        val isSelected = tempSelectedTags.value.contains(tag)
        
        val fillModifier = Modifier.fillMaxWidth().heightIn(min = AppTokens.Layout.touchMin)
        // Keyed on isSelected and tag because the lambda captures both. Without the keys a
        // remembered lambda would keep an old isSelected and toggle the wrong way.
        val onClickTask = remember(isSelected, tag) {
            {
                hasInteracted.value = true
                // Set arithmetic builds a new set, e.g. {"a","b"} minus "a" gives {"b"}. Adding a
                // present tag leaves the set unchanged.
                tempSelectedTags.value = if (isSelected) {
                    tempSelectedTags.value - tag
                } else {
                    tempSelectedTags.value + tag
                }
            }
        }
        val clickableModifier = fillModifier.clickable(onClick = onClickTask)
        val shape = AppShape.chip
        // Selected rows get a faint primary-container fill; unselected rows show the parent
        // background through.
        val containerColor = if (isSelected) {
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
        } else {
            Color.Transparent
        }
        val borderColor = if (isSelected) {
            MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
        } else {
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
        }

        Surface(
            modifier = clickableModifier,
            shape = shape,
            color = containerColor,
            border = BorderStroke(1.dp, borderColor)
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The callback ignores the Boolean it receives and toggles from isSelected,
                // matching the row click.
                Checkbox(
                    checked = isSelected,
                    onCheckedChange = {
                        hasInteracted.value = true
                        tempSelectedTags.value = if (isSelected) {
                            tempSelectedTags.value - tag
                        } else {
                            tempSelectedTags.value + tag
                        }
                    }
                )
                Text(text = tag, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
