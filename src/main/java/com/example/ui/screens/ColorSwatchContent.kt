/*
 * Draws the curated palette as tappable colour dots in the caller's flow row and marks the dot
 * whose hex equals the stored custom colour. Each dot gets a click handler built from the
 * coroutine scope, preferences repository, category name and selection state. That handler is
 * remembered per option, so recomposition reuses it.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.data.repository.UserPreferencesRepository
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.util.TagColorHelper
import kotlinx.coroutines.CoroutineScope

class ColorSwatchContent(
    private val customHex: String?,
    private val scope: CoroutineScope,
    private val prefs: UserPreferencesRepository,
    private val cat: String,
    private val selectedColorCategory: MutableState<String?>
) {

    // One round swatch per curated palette colour; the one matching customHex gets a border and a check mark.
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        TagColorHelper.curatedPalette.forEach { option ->
            val isSelected = customHex != null && customHex.equals(option.hex, ignoreCase = true)
            // Keyed on scope, prefs, cat and option, so the same handler instance survives
            // recomposition until one of these changes.
            val onClick = remember(scope, prefs, cat, option) {
                SaveCategoryColorAction(scope, prefs, cat, option, selectedColorCategory)
            }
            // The outer circle has the minimum touch-target size so the small dot stays easy to
            // tap, and clipping before clickable keeps the ripple round.
            Box(
                modifier = Modifier.size(AppTokens.Layout.touchMin).clip(CircleShape).clickable(onClick = onClick),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier.size(22.dp).clip(CircleShape)
                        .background(Color(android.graphics.Color.parseColor(option.hex)))
                        .then(
                            if (isSelected) {
                                // The selected ring uses the theme's onSurface colour so it stands
                                // out against the surface around the dot.
                                Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                            } else {
                                Modifier
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    if (isSelected) {
                        // The check is 11dp, half the 22dp dot, and has no content description.
                        TronIcon(Icons.Default.Check, null, Modifier.size(11.dp), Color.White)
                    }
                }
            }
        }
    }
}
