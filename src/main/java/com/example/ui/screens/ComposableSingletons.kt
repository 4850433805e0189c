/*
 * Holds the fixed pieces of UI content for the blocked-numbers screen as composable lambdas:
 * button labels, field placeholders, icons, sample prefix chips and an unblock pill. Each is a val
 * on a singleton object, so every caller shares one lambda instance instead of building a new one
 * on each recomposition. Sizes come from AppTokens and colours from MaterialTheme or
 * WhoCallerThemeStyle, so these pieces follow the active theme.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle

/**
 * Composable lambda constants used by the blocked-numbers screen.
 */
object ComposableSingletonsBlockedScreenKt {
    /**
     * The RowScope receiver matches content slots that lay out their children in a row, such as a
     * Material button's content.
     */
    internal val unblockSelectedText: @Composable RowScope.() -> Unit = {
        Text("Unblock Selected", fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold)
    }
    internal val blockedSearchPlaceholder: @Composable () -> Unit = {
        Text("Search blocked numbers or names...", fontSize = AppTokens.Type.labelLg)
    }
    /**
     * A null content description makes screen readers skip this icon, because it is purely
     * decorative next to the search text.
     */
    internal val blockedSearchIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Search, null, modifier = Modifier.size(AppTokens.Icon.sm))
    }
    /**
     * Unlike the search icon, this one has a description because it can act as a tappable clear
     * control.
     */
    internal val clearBlockedSearchIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, "Clear", modifier = Modifier.size(AppTokens.Icon.sm))
    }
    /**
     * Draws a compact pill with a small icon before the word. The icon tint comes from the
     * unselected filter-chip style, while the text uses the theme's tertiary colour, so the two
     * may differ.
     */
    internal val unblockChipContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TronIcon(
                Icons.Default.CheckCircle,
                "Unblock",
                modifier = Modifier.size(13.dp),
                tint = WhoCallerThemeStyle.filterChipContent(false),
            )
            // Fixed 4 dp gap so the 13 dp icon does not touch the label.
            Spacer(Modifier.width(4.dp))
            Text(
                text = "Unblock",
                color = MaterialTheme.colorScheme.tertiary,
                fontSize = AppTokens.Type.labelMd,
                fontWeight = FontWeight.Bold,
            )
        }
    }
    /**
     * With softWrap off, maxLines 1 and Visible overflow, the label stays on one line and may draw
     * past its bounds instead of wrapping or being cut off with an ellipsis.
     */
    internal val indiaPrefixChipText: @Composable RowScope.() -> Unit = {
        Text(
            text = "+91140*",
            fontSize = AppTokens.Type.labelSm,
            overflow = TextOverflow.Visible,
            softWrap = false,
            maxLines = 1,
        )
    }
    /**
     * Same single-line, unclipped styling as the previous prefix chip, with a different literal.
     */
    internal val usTollFreePrefixChipText: @Composable RowScope.() -> Unit = {
        Text(
            text = "+1800*",
            fontSize = AppTokens.Type.labelSm,
            overflow = TextOverflow.Visible,
            softWrap = false,
            maxLines = 1,
        )
    }
    /**
     * Third prefix chip, styled like the other two.
     */
    internal val ukPrefixChipText: @Composable RowScope.() -> Unit = {
        Text(
            text = "+4470*",
            fontSize = AppTokens.Type.labelSm,
            overflow = TextOverflow.Visible,
            softWrap = false,
            maxLines = 1,
        )
    }
    /**
     * Label for the prefix input, showing one example with a leading plus sign and one without.
     */
    internal val prefixFieldLabel: @Composable () -> Unit = { Text("Prefix (e.g. +91140 or 140)") }
    internal val addPrefixRuleText: @Composable RowScope.() -> Unit = { Text("Add Prefix Rule") }
    internal val cancelPrefixRuleText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val keywordPatternLabel: @Composable () -> Unit = { Text("Keyword Pattern (e.g. Loan)") }
    internal val addNameRuleText: @Composable RowScope.() -> Unit = { Text("Add Name Rule") }
    internal val cancelNameRuleText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val pasteNumbersLabel: @Composable () -> Unit = { Text("Paste Phone Numbers") }
    /**
     * The placeholder shows numbers separated both by a comma and by a line break.
     */
    internal val pasteNumbersPlaceholder: @Composable () -> Unit = { Text("+919876543210, +919876543211\n+18005551234") }
    internal val pasteNumbersContinueText: @Composable RowScope.() -> Unit = { Text("Continue") }
    internal val cancelPasteNumbersText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val blockedCloseIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, contentDescription = "Close")
    }
    internal val cancelBlockCompanyText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * The text colour is fixed to white rather than taken from the theme, so it stays the same in
     * light and dark modes.
     */
    internal val blockCompanyText: @Composable RowScope.() -> Unit = { Text("Block Company", color = Color.White, fontWeight = FontWeight.Bold) }
}
