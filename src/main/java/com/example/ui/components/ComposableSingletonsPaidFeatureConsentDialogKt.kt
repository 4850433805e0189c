/*
 * Holds three fixed composable blocks for the paid feature consent dialog: a close icon and two
 * row-scoped text labels, stored on a single object so callers can share them. The icon is created
 * once with composableLambdaInstance; the labels are plain composable lambdas, since a
 * composableLambdaInstance only passes a cast to the receiver-less function type. Label sizes come
 * from AppTokens.Type.labelMd and the icon tint comes from MaterialTheme, so both follow the app's
 * theme tokens.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppTokens

internal object ComposableSingletonsPaidFeatureConsentDialogKt {

    val closeIcon: @Composable (() -> Unit) = composableLambdaInstance(
        1182251753,
        /* tracked = */ false,
        /* block = */ @Composable {
            // At 22dp, with the tint set explicitly to onSurface, this icon shows in the surface
            // content colour rather than the default tint.
            TronIcon(
                Icons.Default.Close,
                contentDescription = "Close",
                size = 22.dp,
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }) as @Composable (() -> Unit)
    /**
     * The RowScope receiver is unused, and the label simply fills the row a caller provides.
     */
    val tryAgainLabel: @Composable (RowScope.() -> Unit) = {
            Text(
                "Try again",
                fontSize = AppTokens.Type.labelMd,
                fontWeight = FontWeight.Bold,
            )
        }
    /**
     * Both labels share the same labelMd size, but this one uses SemiBold instead of Bold, so it
     * reads lighter than "Try again".
     */
    val closeLabel: @Composable (RowScope.() -> Unit) = {
            Text(
                "Close",
                fontSize = AppTokens.Type.labelMd,
                fontWeight = FontWeight.SemiBold,
            )
        }
}
