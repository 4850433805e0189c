/*
 * Holds four composable lambdas, each created once and stored as a value in a singleton object, so
 * every caller reuses the same lambda instance instead of building a new one on each
 * recomposition. Three are label contents: two put a small icon, an 8.dp gap and bold or semi-bold
 * text in a row, and one shows text only. The fourth shows a centered, padded paragraph. Sizes
 * come from AppTokens, while colors are read from MaterialTheme each time a lambda runs, so the
 * labels follow the current theme.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shop
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens

/**
 * The three label lambdas take a RowScope receiver, so they can only be invoked inside a row-based
 * content slot; updateRequiredText has no receiver and can be placed in any composable scope.
 */
internal object ComposableSingletonsForceUpdateLockScreen {

    // primary button label
    val openGooglePlayLabel: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Filled.Shop, null, Modifier.size(AppTokens.Icon.sm))
        Spacer(Modifier.width(8.dp))
        Text(
            "Open Google Play",
            fontSize = AppTokens.Type.bodyLg,
            fontWeight = FontWeight.Bold
        )
    }

    // secondary button label
    val whatsNewLabel: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Filled.SystemUpdate, null, Modifier.size(AppTokens.Icon.sm))
        Spacer(Modifier.width(8.dp))
        Text(
            "See What's New",
            fontSize = AppTokens.Type.bodyMd,
            fontWeight = FontWeight.SemiBold
        )
    }

    // third button label
    val continueLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Continue for now",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.bodyMd,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }

    // static description text
    val updateRequiredText: @Composable () -> Unit = {
        Text(
            "This update is needed before you can carry on. Use one of the buttons above" +
                " to get it, and we'll be right back.",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.bodyMd,
            textAlign = TextAlign.Center
        )
    }
}
