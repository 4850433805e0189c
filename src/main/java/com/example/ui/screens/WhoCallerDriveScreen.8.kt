/*
 * Draws a centred placeholder of an icon tile, a heading and a hint; all colours come from one
 * boolean, and nothing is stored between recompositions.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextSecondary

// Empty-state block shown when no file has been saved for a number, with an
// icon, a title and a hint line. Uses the Tron palette when the flag is set,
// and the Material theme otherwise.
@Composable
private fun DriveEmptyState(useTron: Boolean) {
    // Full width with centred alignment keeps every child centred in any parent width, and
    // Arrangement.Top holds the block at the top when the column gets extra height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppTokens.Spacing.xl)
            .padding(horizontal = AppTokens.Spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Clipping comes before the background so the fill takes the thumbnail shape; in the other
        // order the corners would be painted square. The tile colour stays on the Material scheme
        // even when the Tron flag is set.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(AppShape.thumbnail)
                .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)),
            contentAlignment = Alignment.Center
        ) {
            // The null description treats the glyph as decorative, since the heading carries the
            // meaning. A 30 dp glyph in the 64 dp tile leaves (64 - 30) / 2 = 17 dp on each side.
            TronIcon(
                Icons.Default.FolderOpen,
                null,
                Modifier.size(30.dp),
                if (useTron) tronGoldBright else MaterialTheme.colorScheme.primary
            )
        }

        // The medium gap separates the tile from the heading.
        Spacer(Modifier.height(AppTokens.Spacing.md))

        // Only the font size is replaced by the token, so the rest of the titleMedium style still
        // follows the theme.
        Text(
            text = "Nothing saved here yet",
            color = if (useTron) tronText else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium.copy(
                fontSize = AppTokens.Type.titleSm
            )
        )

        // The extra-small gap keeps the hint visually tied to its heading.
        Spacer(Modifier.height(AppTokens.Spacing.xs))

        Text(
            text = "When you keep a file against a number, it will appear here.",
            color = if (useTron) tronTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = AppTokens.Type.bodyMd
            )
        )
    }
}
