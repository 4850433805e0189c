/*
 * Holds fixed composable pieces of a Bluetooth phone-finder screen: the header, the back icon, two
 * status cards, the icons of a name field, dialog labels and button contents. Each piece is a
 * top-level val, so one lambda instance is built once and then handed to callers as a slot. The
 * receiver type shows where a piece goes: ColumnScope lambdas fill a card body, LazyItemScope
 * lambdas are list items, and RowScope lambdas are button contents. The two list items wrap their
 * card bodies in GlassmorphicCard and add a test tag.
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BluetoothSearching
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.example.ui.components.GlassmorphicCard
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens

/**
 * Stacks a bold title over a muted subtitle, aligned to the start. It takes no modifier, so its
 * size comes from the slot that holds it.
 */
internal val headerContent: @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Bluetooth Phone Finder",
            fontSize = AppTokens.Type.titleMd,
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            "Find the nearest phone by its signal",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.labelSm,
        )
    }
}

/**
 * The "Back" content description is the only label that screen readers get for this icon. The
 * lambda has no click handling of its own.
 */
private val finderBackIcon: @Composable () -> Unit = {
    TronIcon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
}

/**
 * The column fills the card width with centred alignment, so the centred text wraps inside the
 * card rather than at its own width. The primary tint marks an active search, unlike the muted
 * icon in the no-match card.
 */
internal val scanningCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null content description keeps this icon decorative, since the heading under it
        // already says what is happening.
        TronIcon(
            Icons.Default.BluetoothSearching,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.xl),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(AppTokens.Spacing.sm))
        Text(
            "Looking for nearby phones…",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.bodyLg,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(AppTokens.Spacing.xs))
        Text(
            "No nearby phones found yet — move closer to one and the reading will climb.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.labelMd,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The "bluetooth_finder_scanning" tag is how tests find this card, so a changed tag must also
 * change in those tests.
 */
internal val scanningItem: @Composable LazyItemScope.() -> Unit = {
    GlassmorphicCard(
        modifier = Modifier.testTag("bluetooth_finder_scanning"),
        shape = AppShape.innerPanel,
        content = scanningCardContent,
    )
}

/**
 * Uses the same layout and spacing as the scanning card. Only the muted icon tint and the wording
 * differ, which keeps the two states the same size when one replaces the other.
 */
internal val noMatchCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TronIcon(
            Icons.Default.BluetoothSearching,
            contentDescription = null,
            modifier = Modifier.size(AppTokens.Icon.xl),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(AppTokens.Spacing.sm))
        Text(
            "No phone by that name yet",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = AppTokens.Type.bodyLg,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(AppTokens.Spacing.xs))
        Text(
            "Try the name the phone shows on its lock screen. A phone that keeps its " +
                "name to itself can only be found by walking towards it.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppTokens.Type.labelMd,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Tests look this card up by "bluetooth_finder_no_name_match". It uses the same inner-panel shape
 * as the scanning card.
 */
internal val noMatchItem: @Composable LazyItemScope.() -> Unit = {
    GlassmorphicCard(
        modifier = Modifier.testTag("bluetooth_finder_no_name_match"),
        shape = AppShape.innerPanel,
        content = noMatchCardContent,
    )
}

internal val findByNameText: @Composable () -> Unit = {
    Text(
        "Find a phone by name",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = AppTokens.Type.labelMd,
    )
}

/**
 * Uses the md icon size, a step larger than the sm icons for clearing and editing. It has no
 * description because the field label next to it names the purpose.
 */
internal val findByNameIcon: @Composable () -> Unit = {
    TronIcon(
        Icons.Default.BluetoothSearching,
        contentDescription = null,
        modifier = Modifier.size(AppTokens.Icon.md),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Unlike the decorative icons, this one carries a description, because an icon-only clear action
 * has no other text for screen readers.
 */
internal val clearNameIcon: @Composable () -> Unit = {
    TronIcon(
        Icons.Default.Close,
        "Clear the name",
        modifier = Modifier.size(AppTokens.Icon.sm),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The description names the action, since the icon alone labels what the edit does.
 */
internal val editIcon: @Composable () -> Unit = {
    TronIcon(
        Icons.Default.Edit,
        "Change the name of this phone",
        modifier = Modifier.size(AppTokens.Icon.sm),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val nameThisPhoneText: @Composable () -> Unit = {
    Text(
        "Name this phone",
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
    )
}

internal val nameOfPhoneText: @Composable () -> Unit = {
    Text(
        "The name of this phone",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = AppTokens.Type.labelMd,
    )
}

/**
 * RowScope lambdas fit button content slots. Only "Save" is bold, which sets it apart from "Take
 * the name back" and "Cancel".
 */
internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(
        "Save",
        fontWeight = FontWeight.Bold,
    )
}

internal val takeBackText: @Composable RowScope.() -> Unit = {
    Text("Take the name back")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

/**
 * Lays out the icon, then a fixed gap from AppTokens.Button.iconGap, then the label in one row.
 * The icon is decorative because the text already names the action.
 */
internal val openSettingsContent: @Composable RowScope.() -> Unit = {
    TronIcon(
        Icons.Filled.Settings,
        contentDescription = null,
        modifier = Modifier.size(AppTokens.Icon.sm),
    )
    Spacer(Modifier.width(AppTokens.Button.iconGap))
    Text("Open settings", fontSize = AppTokens.Type.labelLg)
}
