/*
 * Holds the fixed composable pieces of a screen about sign-in attempts on this phone: a header,
 * back and close icons, an empty-state card, and icon-plus-label button contents. Each piece is a
 * lambda stored once in an object, so every caller reuses the same instance instead of building a
 * new one on recomposition. None of them takes data. Colours are read from MaterialTheme at
 * composition, so they follow the current theme.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens

// Static composable lambdas for the WhoCheckingMyPhone screen.
object ComposableSingletonsWhoCheckingMyPhoneScreenKt {
    /**
     * A bold title sits over a subtitle, both left-aligned; the smaller label size and the muted
     * onSurfaceVariant colour place the subtitle below the title.
     */
    val headerContent: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "Who Checking My Phone",
                    fontSize = AppTokens.Type.titleMd,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    "Who reached for your account on this phone",
                    fontSize = AppTokens.Type.labelSm,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } 

    /**
     * Back arrow whose content description, "Back", is what accessibility services announce.
     */
    val backIcon: @Composable () -> Unit = {
                TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
            } 

    /**
     * Empty-state body for a ColumnScope slot; the inner Column fills the width, so horizontal
     * centring applies across the whole card rather than only the content's own width.
     */
    val glassCardContent: @Composable (ColumnScope.() -> Unit) = {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The lock is drawn at 44 dp in the primary tint with no content description.
                TronIcon(
                    Icons.Default.Lock,
                    null,
                    tint = MaterialTheme.colorScheme.primary,
                    size = 44.dp,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    "No one has reached for your account",
                    fontSize = AppTokens.Type.titleSm,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(8.dp))
                // TextAlign.Center is needed because the column only centres the text block;
                // without it, wrapped lines would start at the left edge.
                Text(
                    "Your phone is quiet. Every sign-in on this phone is written " +
                        "down here, with a photo whenever one goes wrong.",
                    fontSize = AppTokens.Type.bodyMd,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
        } 

    /**
     * Same arrow as backIcon, but announced as "Close".
     */
    val closeIcon: @Composable () -> Unit = {
                TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Close")
            } 

    /**
     * Row content for a button: an 18 dp icon with no description, an 8 dp gap, then the label, so
     * the label alone names the action.
     */
    val shareButtonContent: @Composable (RowScope.() -> Unit) = {
                TronIcon(Icons.Default.Share, contentDescription = null,
                    modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Share photo", fontSize = AppTokens.Type.labelMd)
            } 

    /**
     * Same layout as shareButtonContent, with the delete icon and the label "Remove".
     */
    val removeButtonContent: @Composable (RowScope.() -> Unit) = {
                TronIcon(Icons.Default.Delete, contentDescription = null,
                    modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Remove", fontSize = AppTokens.Type.labelMd)
            } 
}
