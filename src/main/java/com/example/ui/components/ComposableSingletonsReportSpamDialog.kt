/*
 * Holds fixed pieces of composable content for a spam-report dialog: close, back, search and clear
 * icons, field labels, placeholder hints and button contents. Each value is a lambda built once
 * when the object initializes. None of them reads state or takes arguments beyond a RowScope
 * receiver, so they share nothing and need no call order.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsReportSpamDialogKt {
    /**
     * Close icon, 20 dp, tinted onSurfaceVariant; its "Close" description lets screen readers
     * announce the action.
     */
    internal val closeIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            size = 20.dp,
        )
    }

    /**
     * Plain field labels with default text styling and wrapping.
     */
    internal val phoneNumberLabel: @Composable () -> Unit = { Text("Phone Number") }

    internal val callerNameLabel: @Composable () -> Unit = { Text("Caller / Business Name (Optional)") }

    internal val detailsLabel: @Composable () -> Unit = { Text("Additional Details / Incident Note") }

    /**
     * The RowScope receiver fits row-based content slots. softWrap false with maxLines 1 keeps the
     * label on one line with no ellipsis, so a narrow button clips it instead of wrapping.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", softWrap = false, maxLines = 1)
    }

    /**
     * Unlike Cancel, sets an ellipsis overflow, so a clipped label ends in "…".
     */
    internal val submitReportLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Submit Report",
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }

    internal val whoIsThisLabel: @Composable () -> Unit = { Text("Who is this?") }

    internal val whoIsThisPlaceholder: @Composable () -> Unit = { Text("e.g. My landlord") }

    /**
     * Same content as the first close icon, kept as a separate value.
     */
    internal val companyPickerCloseIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            size = 20.dp,
        )
    }

    internal val companyPickerCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", softWrap = false, maxLines = 1)
    }

    /**
     * The arrow has a null description because the "Back" text beside it already names the button.
     * The 6 dp spacer separates the 16 dp icon from the text.
     */
    internal val backRow: @Composable RowScope.() -> Unit = {
        TronIcon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurface,
            size = 16.dp,
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Back", softWrap = false, maxLines = 1)
    }

    internal val searchCompanyPlaceholder: @Composable () -> Unit = { Text("Search the company list") }

    /**
     * A decorative search icon with a null description.
     */
    internal val searchIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            size = 18.dp,
        )
    }

    /**
     * Labelled "Clear" so assistive tools announce it.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Close,
            contentDescription = "Clear",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            size = 16.dp,
        )
    }

    internal val changeLabel: @Composable RowScope.() -> Unit = {
        Text("Change", softWrap = false, maxLines = 1)
    }

    /**
     * maxLines 2 with default wrapping lets a longer label take a second line.
     */
    internal val keepCompanyNameLabel: @Composable RowScope.() -> Unit = {
        Text("Keep this company name", maxLines = 2)
    }

    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text("Try again", softWrap = false, maxLines = 1)
    }

    internal val blockWithoutCompanyLabel: @Composable RowScope.() -> Unit = {
        Text("Block without a company", maxLines = 2)
    }
}
