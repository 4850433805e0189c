/*
 * Holds the fixed pieces of the rating dialog: a close icon, labels for choosing, taking and
 * removing a photo, a comment placeholder and a cancel label. Each is built once as a composable
 * lambda and kept in a singleton, so every composition reuses the same instance. The button
 * contents take a RowScope receiver; the icon and placeholder take none.
 */
package com.example.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppTokens

/**
 * Nothing here holds mutable state. The values are created when the object is first accessed and
 * then shared.
 */
object ComposableSingletonsCallerRatingDialogKt {
    // Close icon
    internal val closeIcon: @Composable () -> Unit = {
        // The icon has no text beside it, so it carries the "Close" description for
        // accessibility; its size comes from the shared small icon token.
        TronIcon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    // "Choose a photo" button content
    internal val choosePhotoRow: @Composable RowScope.() -> Unit = {
        // The description is null because the "Choose a photo" text beside it already names
        // the action.
        TronIcon(
            imageVector = Icons.Default.PhotoLibrary,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = MaterialTheme.colorScheme.primary,
        )
        // A fixed 8.dp gap separates the icon from the label.
        Spacer(modifier = Modifier.width(8.dp))
        // Allowing two lines lets the label wrap in a narrow button instead of stopping after
        // one line.
        Text(
            text = "Choose a photo",
            fontSize = AppTokens.Type.labelLg,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
        )
    }

    // "Take a photo" button content
    internal val takePhotoRow: @Composable RowScope.() -> Unit = {
        // Same layout as the gallery content: null description, primary tint, 8.dp gap and a
        // two-line label. Only the camera icon and the text differ, so a layout change to one
        // usually belongs in both.
        TronIcon(
            imageVector = Icons.Default.PhotoCamera,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.sm),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Take a photo",
            fontSize = AppTokens.Type.labelLg,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
        )
    }

    // "Remove photo" button content
    internal val removePhotoLabel: @Composable RowScope.() -> Unit = {
        // Unlike the two photo contents, this label has no icon and is tinted onSurfaceVariant
        // rather than taking the default text colour.
        Text(
            text = "Remove photo",
            fontSize = AppTokens.Type.labelLg,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
        )
    }

    // Comment field placeholder
    internal val commentPlaceholder: @Composable () -> Unit = {
        // copy sets alpha to 0.7f outright rather than scaling the colour's own alpha, so the
        // hint is always drawn at 70% opacity of onSurfaceVariant's hue.
        Text(
            text = "Write a brief verified comment...",
            fontSize = AppTokens.Type.labelLg,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
        )
    }

    // "Cancel" button content
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        // No colour is passed, so the label takes the content colour provided by whatever
        // encloses it.
        Text(
            text = "Cancel",
            fontSize = AppTokens.Type.labelLg,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
