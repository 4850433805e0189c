/*
 * Builds the Compose pieces of a saved-location manager: an editor for a place's name and
 * coordinates, and a card for one saved place. The editor holds no state of its own. Every value
 * comes from the caller and every edit goes back through a callback. The place card reads the
 * theme style, wraps its content in a GlassmorphicCard and passes the flag, the place and all four
 * actions on to LocationManagerPlaceCardContent.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.example.ui.components.GlassmorphicCard
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronText
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.util.SavedLocation

/**
 * Card for one saved place.
 */
@Composable
private fun LocationManagerPlaceCard(
    location: SavedLocation,
    onPrimaryAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    onClear: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tron = WhoCallerThemeStyle.isTron
    GlassmorphicCard(
        modifier = modifier.fillMaxWidth(),
        shape = AppShape.card,
        padding = PaddingValues(horizontal = AppTokens.Card.paddingH, vertical = AppTokens.Card.paddingV),
    ) {
        // The last argument passes the card's content receiver scope, so the content can lay
        // itself out inside the card.
        LocationManagerPlaceCardContent(
            tron,
            location,
            onPrimaryAction,
            onSecondaryAction,
            onClear,
            onDelete,
            this
        )
    }
}
