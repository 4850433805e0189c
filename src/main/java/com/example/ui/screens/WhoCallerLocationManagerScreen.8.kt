/*
 * Builds the pieces of a saved-places screen and the actions that go with them. The empty state
 * and the pill button take colors, sizes and shapes from the app's theme tokens. When
 * WhoCallerThemeStyle.isTron() is true, the Tron colors replace the Material color scheme. The two
 * helpers start work outside the app: one hands a saved place to a maps app through a geo: intent,
 * and the other puts text on the clipboard. Neither helper throws to its caller, because each
 * failure is logged with SafeLog and shown to the user through TronConsoleNotifier.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronText
import com.example.ui.theme.tronTextBody
import com.example.util.SafeLog
import com.example.util.SavedLocation

/**
 * The button's onClick is passed straight through, so the caller decides what saving the current
 * place actually does.
 */
@Composable
private fun LocationManagerEmptyState(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once per composition, this flag picks the icon glow and both text colors together, so
    // the empty state is never half-themed.
    val tron = WhoCallerThemeStyle.isTron()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                horizontal = AppTokens.Spacing.md,
                vertical = AppTokens.Spacing.xl,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box is sized to the empty-state background token rather than the icon, which centers
        // the smaller xl icon inside a larger fixed area.
        Box(
            modifier = Modifier.size(AppTokens.Layout.emptyStateIconBg),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative, so it has no content description; the title below carries
            // the meaning for screen readers.
            TronIcon(
                Icons.Default.LocationOn,
                contentDescription = null,
                glow = if (tron) tronGoldBright else MaterialTheme.colorScheme.primary,
                size = AppTokens.Icon.xl,
            )
        }
        Spacer(Modifier.height(AppTokens.Spacing.md))
        Text(
            text = "No places saved yet",
            color = if (tron) tronText else MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.titleSm,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(AppTokens.Spacing.xs))
        Text(
            text = "Save a place here and you can send it to anyone as an address " +
                "with a map, in a single tap.",
            color = if (tron) tronTextBody else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.bodyMd,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(AppTokens.Spacing.md))
        // heightIn keeps the button at least the minimum touch-target height while still letting
        // it grow for larger font scales.
        Button(
            onClick = onClick,
            modifier = Modifier.heightIn(min = AppTokens.Spacing.touchTargetMin),
            shape = AppShape.pill,
        ) {
            Text("Save my current place")
        }
    }
}

/** A full-width pill button with an icon and a label. */
@Composable
private fun LocationManagerPrimaryButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth stretches the button to its parent, and the same minimum-height rule as the
    // empty-state button applies.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = AppTokens.Spacing.touchTargetMin),
        shape = AppShape.pill,
    ) {
        TronIcon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.sm),
        )
        Spacer(Modifier.width(AppTokens.Spacing.xs))
        Text(
            text = label,
            fontSize = AppTokens.Type.labelLg,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// ----------------------------------------------------------------------------
// Opening the saved place in the phone's maps app.
// ----------------------------------------------------------------------------

/**
 * Opens a saved place in the phone's maps app through a geo: URI, with the
 * place's label as the query name.
 */
fun openInMaps(context: Context, place: SavedLocation) {
    // For example, latitude 51.5, longitude -0.12 and label "Home & Work" give
    // geo:51.5,-0.12?q=51.5,-0.12(Home%20%26%20Work). Uri.encode escapes the space and ampersand
    // so the label cannot split the query.
    val geoUri = Uri.parse(
        "geo:${place.latitude},${place.longitude}" +
            "?q=${place.latitude},${place.longitude}(${Uri.encode(place.label)})"
    )
    // startActivity throws when no installed app handles the intent; catching here keeps that from
    // crashing the screen.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, geoUri))
    } catch (e: Exception) {
        // No app could handle the geo: URI.
        SafeLog.w("LocationManager", "The maps app could not be opened", e)
        // The user sees the same message whatever the exception was, and only the log keeps the
        // real cause.
        TronConsoleNotifier.notify(context, "There is no maps app on this phone yet")
    }
}

// ----------------------------------------------------------------------------
// Small utilities.
// ----------------------------------------------------------------------------

/** Copies the given text to the clipboard under the given label. */
private fun copyToClipboard(context: Context, label: String, text: String) {
    try {
        // The safe cast plus elvis turns both a null service and an unexpected type into the same
        // user notice, so setPrimaryClip only runs on a real ClipboardManager.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
            as? ClipboardManager ?: run {
            TronConsoleNotifier.notify(
                context,
                "This phone will not let WhoCaller copy that yet"
            )
            // Because run is inline, this return leaves copyToClipboard itself, not just the
            // lambda.
            return
        }
        // The label argument describes the clip to the system; only the text is what gets pasted.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    } catch (e: Exception) {
        // Any failure while setting the clip is logged and reported with a retry hint, and nothing
        // is rethrown.
        SafeLog.w("LocationManager", "The place could not be copied", e)
        TronConsoleNotifier.notify(
            context,
            "This place could not be copied just now. Please try again."
        )
    }
}
