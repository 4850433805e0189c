/*
 * Draws the bottom shortcut bar in one of two styles, chosen by `WhoCallerThemeStyle.isTron()`.
 * Both shells hand the same inputs to `QuickShortcutRow`, changing only the horizontal inset and a
 * `console` flag, and that flag then decides how each item is drawn. The row makes one equally
 * weighted item per entry of `QuickShortcutBarLabels.order`, and adds a search slot only when
 * `onSearch` is non-null. Selection is held by the caller: a tap only reports the target through
 * `onSelect`, so the highlight moves only after the caller passes a new `current`.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronSurface
import com.example.ui.theme.WhoCallerThemeStyle

/** Height of the bottom quick-shortcut bar. */
val QUICK_SHORTCUT_BAR_HEIGHT = 56.dp

/** Test tag for [QuickShortcutBar]. */
const val QUICK_SHORTCUT_BAR_TAG = "quick_shortcut_bar"

/**
 * Bottom shortcut row: one item per [QuickShortcutBarLabels.order] target plus an optional Search slot.
 * Row height is [QUICK_SHORTCUT_BAR_HEIGHT].
 *
 * - **Tron:** one chamfered console shell with energy capsules
 * - **Other styles:** Material surface, filled container behind the selected item
 */
@Composable
fun QuickShortcutBar(
    current: QuickShortcutTarget,
    onSelect: (QuickShortcutTarget) -> Unit,
    onSearch: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The style is read on every composition. Both shells apply `QUICK_SHORTCUT_BAR_TAG`, so tests
    // find the bar whichever style is active.
    val tron = WhoCallerThemeStyle.isTron()
    if (tron) {
        QuickShortcutConsoleBar(current, onSelect, onSearch, modifier)
    } else {
        QuickShortcutPlainBar(current, onSelect, onSearch, modifier)
    }
}

@Composable
private fun QuickShortcutConsoleBar(
    current: QuickShortcutTarget,
    onSelect: (QuickShortcutTarget) -> Unit,
    onSearch: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so its size and padding apply outside the test tag and
    // the chamfered surface.
    Box(
        modifier = modifier
            .testTag(QUICK_SHORTCUT_BAR_TAG)
            .TronChamferSurface(
                chamfer = 12.dp,
                fill = TronSurface,
                stroke = TronGold.copy(alpha = 0.50f),
                glow = TronEnergy.copy(alpha = 0.28f),
                glowWidth = 4.dp
            )
    ) {
        // The console passes a 12.dp inset, which keeps the items clear of the chamfered edges.
        // The plain shell passes 4.dp.
        QuickShortcutRow(current, onSelect, onSearch, QUICK_SHORTCUT_CONSOLE_INSET, console = true)
    }
}

@Composable
private fun QuickShortcutPlainBar(
    current: QuickShortcutTarget,
    onSelect: (QuickShortcutTarget) -> Unit,
    onSearch: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // The border uses `surfaceContainerHighest` over a `surfaceContainer` fill, so the outline
    // follows the active color scheme.
    Surface(
        modifier = modifier.testTag(QUICK_SHORTCUT_BAR_TAG),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = 3.dp,
        shadowElevation = 10.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.surfaceContainerHighest)
    ) {
        QuickShortcutRow(current, onSelect, onSearch, QUICK_SHORTCUT_PLAIN_INSET, console = false)
    }
}

@Composable
private fun QuickShortcutRow(
    current: QuickShortcutTarget,
    onSelect: (QuickShortcutTarget) -> Unit,
    onSearch: (() -> Unit)?,
    inset: Dp,
    console: Boolean
) {
    // Height 56.dp minus 4.dp of vertical padding on each side leaves 48.dp, which equals
    // `QUICK_SHORTCUT_TOUCH`, so the 48.dp items fit without clipping.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(QUICK_SHORTCUT_BAR_HEIGHT)
            .padding(horizontal = inset, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each slot gets weight 1f. For example, four targets plus search give five equal slots
        // that share the width left after the inset and four 2.dp gaps. If `current` is not in
        // `order`, no item is highlighted.
        QuickShortcutBarLabels.order.forEach { target ->
            QuickShortcutItem(
                target = target,
                selected = target == current,
                onClick = { onSelect(target) },
                console = console,
                modifier = Modifier.weight(1f)
            )
        }
        // Without `onSearch`, no slot is added and the target items share the whole width.
        if (onSearch != null) {
            QuickShortcutSearchItem(
                onSearch = onSearch,
                console = console,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

val QUICK_SHORTCUT_CONSOLE_INSET = 12.dp
val QUICK_SHORTCUT_PLAIN_INSET = 4.dp
/**
 * This matches the common 48dp minimum touch target. It is also the capsule height, so it must fit
 * the 48.dp left inside the row.
 */
val QUICK_SHORTCUT_TOUCH = 48.dp

@Composable
private fun QuickShortcutItem(
    target: QuickShortcutTarget,
    selected: Boolean,
    onClick: () -> Unit,
    console: Boolean,
    modifier: Modifier = Modifier
) {
    // The console path returns early, so none of the Material color or shape logic below applies
    // to it.
    if (console) {
        Box(
            modifier = modifier
                .defaultMinSize(QUICK_SHORTCUT_TOUCH, QUICK_SHORTCUT_TOUCH),
            contentAlignment = Alignment.Center
        ) {
            TronEnergyCapsule(
                contentDescription = QuickShortcutBarLabels.label(target),
                imageVector = QuickShortcutBarLabels.icon(target),
                height = QUICK_SHORTCUT_TOUCH,
                active = selected,
                energy = TronEnergy,
                iconSize = 22.dp,
                onClick = onClick
            )
        }
        return
    }

    // Only the icon tint and the container show selection. Nothing else changes between selected
    // and unselected items.
    val contentColor = if (selected) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    val shape = RoundedCornerShape(14.dp)
    // A null background means no background modifier is added, so an unselected item shows the
    // surface color beneath it.
    val background = if (selected) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        null
    }

    // The clip comes before `clickable`, which keeps the ripple inside the rounded shape. The
    // 48.dp values are minimums, and the row weight can make an item wider.
    Box(
        modifier = modifier
            .defaultMinSize(48.dp, 48.dp)
            .clip(shape)
            .then(
                if (background != null) {
                    Modifier.background(background, shape)
                } else {
                    Modifier
                }
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The label doubles as the content description, which gives this icon-only button an
        // accessible name.
        TronIcon(
            icon = QuickShortcutBarLabels.icon(target),
            contentDescription = QuickShortcutBarLabels.label(target),
            tint = contentColor,
            modifier = Modifier.size(22.dp)
        )
    }
}

@Composable
private fun QuickShortcutSearchItem(
    onSearch: () -> Unit,
    console: Boolean,
    modifier: Modifier = Modifier
) {
    if (console) {
        Box(
            modifier = modifier
                .defaultMinSize(QUICK_SHORTCUT_TOUCH, QUICK_SHORTCUT_TOUCH),
            contentAlignment = Alignment.Center
        ) {
            // The search capsule always passes `selected = false`, because search is an action
            // rather than a destination.
            TronEnergyCapsule(
                contentDescription = "Search contacts",
                imageVector = QuickShortcutBarLabels.searchIcon(),
                height = QUICK_SHORTCUT_TOUCH,
                active = false,
                energy = TronEnergy,
                iconSize = 22.dp,
                onClick = onSearch
            )
        }
        return
    }

    // There is no background branch here because the search item is never selected. It keeps only
    // the clip and the click area.
    Box(
        modifier = modifier
            .defaultMinSize(48.dp, 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onSearch),
        contentAlignment = Alignment.Center
    ) {
        TronIcon(
            icon = QuickShortcutBarLabels.searchIcon(),
            contentDescription = "Search contacts",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(22.dp)
        )
    }
}
