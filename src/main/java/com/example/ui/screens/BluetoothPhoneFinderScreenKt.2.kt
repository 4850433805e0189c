/*
 * Two private composables draw the states of a nearby-phone Bluetooth search: a permission prompt
 * that sits inside a caller's column, and a standalone card for status or error messages. Both
 * stack an icon, a bold centered title and muted body text with token-based spacing. Neither holds
 * state: every click is a lambda passed in, so the caller decides what retrying or opening
 * settings does. The card's detail line and retry button appear only when their arguments are
 * non-null.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.example.ui.components.GlassmorphicCard
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens

/**
 * The retry flag switches both the title and the primary label: false gives "Looking around with
 * Bluetooth" and "Allow", true gives "Allow the nearby phone search" and "Try again". The
 * ColumnScope receiver means it can only be called inside a column, though it opens its own
 * full-width column for layout.
 */
@Composable
private fun ColumnScope.PermissionGateContent(
    retry: Boolean,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // contentDescription is null, so screen readers skip the icon and rely on the title text
        // below.
        TronIcon(
            vector = Icons.Default.BluetoothSearching,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.xxl),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
        Text(
            text = if (retry) "Allow the nearby phone search" else "Looking around with Bluetooth",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.titleMd,
            fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
        Text(
            text = "WhoCaller needs your permission to hear the short-range signal of phones nearby. The search stays on your phone and nothing is sent anywhere.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.bodyMd,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
        // FlowRow moves the second button onto a new line when the width cannot fit both, keeping
        // sm spacing in both directions.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(AppTokens.Spacing.sm)
        ) {
            // Both buttons take the same token height, so they line up whether they share a row or
            // wrap.
            Button(
                onClick = onPrimaryClick,
                modifier = Modifier.height(AppTokens.Button.height)
            ) {
                TronIcon(
                    vector = Icons.Default.Bluetooth,
                    contentDescription = null,
                    modifier = Modifier.size(AppTokens.Icon.sm)
                )
                Spacer(modifier = Modifier.width(AppTokens.Button.iconGap))
                Text(
                    text = if (retry) "Try again" else "Allow",
                    fontSize = AppTokens.Type.labelLg
                )
            }
            // The secondary button is labelled "Open settings" whatever retry is, unlike the
            // primary one.
            OutlinedButton(
                onClick = onSecondaryClick,
                modifier = Modifier.height(AppTokens.Button.height)
            ) {
                Text(text = "Open settings", fontSize = AppTokens.Type.labelLg)
            }
        }
    }
}

/**
 * The testTag parameter has no default, so every call must give the card a tag. detail and onClick
 * default to null, which hides the optional red detail line and the retry button.
 */
@Composable
private fun MessageCard(
    vector: ImageVector,
    title: String,
    message: String,
    detail: String? = null,
    onClick: (() -> Unit)? = null,
    testTag: String
) {
    // Padding comes before testTag in the chain, so the tagged node covers the card inside the
    // horizontal screen margin.
    GlassmorphicCard(
        modifier = Modifier
            .padding(horizontal = AppTokens.Spacing.screenH)
            .testTag(testTag),
        shape = AppShape.innerPanel
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth()
        ) {
            TronIcon(
                vector = vector,
                contentDescription = null,
                modifier = Modifier.size(AppTokens.Icon.xxl),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = AppTokens.Type.titleMd,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(AppTokens.Spacing.sm))
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppTokens.Type.bodyMd,
                textAlign = TextAlign.Center
            )
            // The spacer sits inside the check, so a null detail leaves no gap. An empty string
            // still adds the spacer and an empty text.
            if (detail != null) {
                Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
                Text(
                    text = detail,
                    color = Color(0xFFFFB4AB),
                    fontSize = AppTokens.Type.bodySm,
                    textAlign = TextAlign.Center
                )
            }
            // The button uses its own tag, not the card's testTag, so tests find it by that same
            // name in any card.
            if (onClick != null) {
                Spacer(modifier = Modifier.height(AppTokens.Spacing.md))
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier
                        .height(AppTokens.Button.height)
                        .testTag("bluetooth-retry-button")
                ) {
                    // The label is always "Try again", whatever title or message the card shows.
                    Text(text = "Try again", fontSize = AppTokens.Type.labelLg)
                }
            }
        }
    }
}
