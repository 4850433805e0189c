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

// Editor card content: place name, latitude/longitude fields and an optional error line.
@Composable
private fun ColumnScope.LocationManagerEditorFields(
    tron: Boolean,
    draftLabel: String,
    onDraftLabelChange: (String) -> Unit,
    draftError: String?,
    latText: String,
    onLatChange: (String) -> Unit,
    lonText: String,
    onLonChange: (String) -> Unit,
) {
    // The title uses TronText when tron is true and the theme's onSurface colour otherwise.
    Text(
        text = "Name the place",
        color = if (tron) TronText else MaterialTheme.colorScheme.onSurface,
        fontSize = AppTokens.Type.titleSm,
        fontWeight = FontWeight.Bold,
    )
    Spacer(Modifier.height(AppTokens.Spacing.sm))
    // The caller owns the name text, so this field shows only what the caller passes back after
    // each onDraftLabelChange. Long names can wrap to two lines.
    androidx.compose.material3.OutlinedTextField(
        value = draftLabel,
        onValueChange = onDraftLabelChange,
        label = { Text("Location name") },
        modifier = Modifier.fillMaxWidth(),
        singleLine = false,
        maxLines = 2,
    )
    Spacer(Modifier.height(AppTokens.Spacing.md))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Both coordinate fields use weight(1f), so they split the row width equally after the sm
        // gap. The Decimal keyboard is only a hint, so the caller receives raw strings and must
        // parse them.
        androidx.compose.material3.OutlinedTextField(
            value = latText,
            onValueChange = onLatChange,
            label = { Text("Latitude") },
            modifier = Modifier.weight(1f),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        androidx.compose.material3.OutlinedTextField(
            value = lonText,
            onValueChange = onLonChange,
            label = { Text("Longitude") },
            modifier = Modifier.weight(1f),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
    }
    // The spacer and error text appear only when draftError is non-null. An empty string still
    // shows the spacer.
    draftError?.let {
        Spacer(Modifier.height(AppTokens.Spacing.sm))
        Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppTokens.Type.labelMd)
    }
}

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
