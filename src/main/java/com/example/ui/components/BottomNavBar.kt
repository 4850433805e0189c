/*
 * Builds the app's bottom tab bar in Compose and holds the rules for which tabs keep their state
 * and which screens hide the bar. NAV_ITEMS fixes the six tabs and their left-to-right order.
 * WhoCallerBottomNavBar chooses either the Tron variant or the standard layout, and both give
 * every item one shared NavLight, so the icon colors sweep from the tab being left to the new one
 * over a short tween. Selection stays with the caller: the bar only reports taps through
 * onTabSelected and redraws from activeTab. The non-UI helpers build the destination header,
 * decide whether the bar is shown, and pick which tab states stay retained, evicting the least
 * recently used non-root tab first.
 */
package com.example.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Dialpad
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.WhoCallerTab
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.CyberpunkCyan
import com.example.ui.theme.CyberpunkTextSecondary
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.GoldTextSecondary
import com.example.ui.theme.GoldWarmBrass
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronTextSecondary
import java.util.Locale

/**
 * Maximum number of tab destinations whose state is retained at once.
 */
const val MAX_RETAINED_TABS = 3

/**
 * One tab in the bar: the tab it selects, its visible label, the outlined icon shown when
 * unselected, the filled icon shown when selected, and the test tag applied to its clickable
 * column.
 */
private data class NavItem(
    val tab: WhoCallerTab,
    val label: String,
    val outlinedIcon: ImageVector,
    val filledIcon: ImageVector,
    val testTag: String
)

/** Tab-switch light sweep duration in milliseconds. */
private const val NAV_LIGHT_MILLIS = 220

/** Tron tab-switch light sweep duration in milliseconds. */
private const val TRON_NAV_LIGHT_MILLIS = 200

/** Alpha for the Tron nav plate fill. */
const val TRON_NAV_PLATE_FILL_ALPHA = 0.18f

/**
 * Fixes the left-to-right order for both variants, and its size (6) divides the available width
 * when the label styles are fitted.
 */
private val NAV_ITEMS = listOf(
    NavItem(
        WhoCallerTab.CALLS,
        "Calls",
        Icons.Outlined.Call,
        Icons.Filled.Call,
        "nav_tab_calls"
    ),
    NavItem(
        WhoCallerTab.FAVORITES,
        "Favorites",
        Icons.Outlined.StarOutline,
        Icons.Filled.Star,
        "nav_tab_favorites"
    ),
    NavItem(
        WhoCallerTab.SEARCH,
        "Sherlock AI",
        Icons.Outlined.Search,
        Icons.Filled.Search,
        "nav_tab_lookup"
    ),
    NavItem(
        WhoCallerTab.DOOM_AI_ANALYTICS,
        "Doom AI",
        Icons.Outlined.Insights,
        Icons.Filled.Insights,
        "nav_tab_doom_ai"
    ),
    NavItem(
        WhoCallerTab.DIALER,
        "Dialer",
        Icons.Outlined.Dialpad,
        Icons.Filled.Dialpad,
        "nav_tab_dialer"
    ),
    NavItem(
        WhoCallerTab.CONTACTS,
        "Contacts",
        Icons.Outlined.People,
        Icons.Filled.People,
        "nav_tab_contacts"
    )
)

/**
 * The root tab destinations. When the retained set is full, tabs outside this list
 * are evicted first.
 */
val ROOT_TABS = listOf(
    WhoCallerTab.CALLS,
    WhoCallerTab.DIALER,
    WhoCallerTab.CONTACTS,
    WhoCallerTab.SEARCH,
    WhoCallerTab.BUSINESS,
    WhoCallerTab.MESSAGES,
    WhoCallerTab.FAVORITES,
    WhoCallerTab.BLOCKED,
    WhoCallerTab.DOOM_AI_ANALYTICS,
    WhoCallerTab.WHO_CALLER_DRIVE,
)

/**
 * Tab destinations that hide the bottom navigation bar.
 */
val TABS_WITHOUT_BOTTOM_BAR = setOf(
    WhoCallerTab.WHATSAPP_WEB,
    WhoCallerTab.APPS_STORE,
    WhoCallerTab.PERSONAL_CHAT,
    WhoCallerTab.BUSINESS,
)

/** Destinations that are shown full screen. */
val FULL_SCREEN_DESTINATIONS = setOf(WhoCallerTab.CONTACTS)

/**
 * The back target for a full-screen destination, or null when there is none.
 */
fun backTargetFor(tab: WhoCallerTab): WhoCallerTab? = when (tab) {
    // CONTACTS is the only full-screen destination and the only tab with a back target, so every
    // full-screen tab has somewhere to return to; any other tab yields null.
    WhoCallerTab.CONTACTS -> WhoCallerTab.CALLS
    else -> null
}

/** Returns true when the tab is a full-screen destination. */
fun isFullScreenDestination(tab: WhoCallerTab): Boolean =
    tab in FULL_SCREEN_DESTINATIONS

/** Builds the destination header for a tab. */
fun headerFor(tab: WhoCallerTab): DestinationHeader = DestinationHeader(
    showsBack = isFullScreenDestination(tab),
    backTarget = backTargetFor(tab)
)

/** Whether a tab shows the bottom navigation bar. */
fun keepsBottomBar(tab: WhoCallerTab): Boolean =
    tab !in TABS_WITHOUT_BOTTOM_BAR

/**
 * Light-sweep state for a tab switch: the 0→1 [travel] progress and the tab
 * being left while the sweep runs, if any.
 */
private class NavLight(
    val travel: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    val leaving: WhoCallerTab?
)

/**
 * Animates a single 0→1 travel on each tab change after the first, over
 * [durationMillis], and tracks the tab being left until the sweep finishes.
 */
@Composable
private fun rememberNavLight(
    tab: WhoCallerTab,
    durationMillis: Int
): NavLight {
    /**
     * Starts at 1 so that, before any switch, the selected icon resolves to the full active color
     * and nothing is mid-sweep.
     */
    val travel = remember { Animatable(1f) }
    /**
     * Held as state so NavLight is rebuilt, and the leaving section recolors, when this is set or
     * cleared.
     */
    val leaving = remember { mutableStateOf<WhoCallerTab?>(null) }
    /**
     * Last tab the effect has seen; it becomes the leaving tab on the next change.
     */
    val current = remember { mutableStateOf(tab) }
    /**
     * A plain array rather than state, so flipping the flag triggers no recomposition; remember
     * keeps it for the life of this call site.
     */
    val initialized = remember { booleanArrayOf(false) }

    /**
     * Restarts on every tab change and cancels the running sweep. For A→B→C in quick succession,
     * the B effect sets leaving to A and is cancelled before clearing it; the C effect then sets
     * leaving to B, so the sweep always starts from the tab last shown.
     */
    LaunchedEffect(tab) {
        if (!initialized[0]) {
            // First composition: no sweep, just track the starting tab.
            initialized[0] = true
            // Records the starting tab so that the first real switch knows which tab it is
            // leaving.
            current.value = tab
            return@LaunchedEffect
        }
        // Order matters: leaving must copy current before current is overwritten with the new tab.
        leaving.value = current.value
        current.value = tab
        // Snapping to 0 first makes every switch start a fresh sweep, even when the previous one
        // was still running.
        travel.snapTo(0f)
        // Suspends until the tween ends, at which point the new icon has reached the active color
        // and the old one the inactive color.
        travel.animateTo(1f, tween(durationMillis))
        // Only reached when the animation completes; after a cancelled sweep, the next effect
        // overwrites leaving anyway.
        leaving.value = null
    }

    /**
     * Keyed on leaving.value so callers get a new NavLight when the leaving tab changes; travel
     * needs no key because Animatable.value is observable state read during composition.
     */
    return remember(travel, leaving.value) { NavLight(travel, leaving.value) }
}

/**
 * Resolves a section color from the light travel: the selected section fades in,
 * the section being left fades out, all others stay inactive.
 */
@Composable
private fun navSectionColor(
    light: NavLight,
    selected: Boolean,
    tab: WhoCallerTab,
    activeColor: Color,
    inactiveColor: Color
): Color {
    val isLeaving = light.leaving == tab
    // Every section other than the selected and leaving ones returns here without reading travel,
    // so only those two items recompose on each animation frame.
    if (!selected && !isLeaving) return inactiveColor

    // Example: at travel 0.25 the selected icon is a quarter of the way from inactive to active,
    // and the leaving icon a quarter of the way from active to inactive; at 1 both have arrived.
    val travelProgress = light.travel.value
    return if (selected) {
        lerp(inactiveColor, activeColor, travelProgress)
    } else {
        lerp(activeColor, inactiveColor, travelProgress)
    }
}

/**
 * Bottom navigation bar with the six primary tabs. Uses the Tron variant when the
 * Tron theme is active.
 */
@Composable
fun WhoCallerBottomNavBar(
    activeTab: WhoCallerTab,
    onTabSelected: (WhoCallerTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read before the theme branch so that both variants add the same bottom system navigation bar
    // inset below their tabs.
    val navigationBarInsets = WindowInsets.navigationBars.asPaddingValues()

    // The Tron variant replaces the whole Surface layout and returns early, so none of the border
    // or color choices below apply to it.
    if (WhoCallerThemeStyle.isTron()) {
        TronBottomNavBar(activeTab, onTabSelected, modifier, navigationBarInsets)
        return
    }

    // A flat surface with no tonal or shadow elevation; the 1 dp line below supplies the
    // separation.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("bottom_navigation_bar"),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        // Cyberpunk is checked before gold in every color choice below, so it wins if both report
        // true; otherwise the Material color scheme is used.
        val isCyberpunk = WhoCallerThemeStyle.isCyberpunk()
        val isGold = WhoCallerThemeStyle.isGold()

        Column {
            // Thin border line at the top for separation
            val borderColor = if (isCyberpunk) {
                CyberpunkCyan.copy(alpha = 0.3f)
            } else if (isGold) {
                GoldWarmBrass.copy(alpha = 0.3f)
            } else {
                MaterialTheme.colorScheme.outlineVariant
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(borderColor)
            )

            // Exposes maxWidth, which is measured after the inset padding and sizes the labels.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = navigationBarInsets.calculateBottomPadding())
            ) {
                val activeColor = if (isCyberpunk) CyberpunkCyan else if (isGold) GoldPrimary else MaterialTheme.colorScheme.primary
                val inactiveColor = if (isCyberpunk) CyberpunkTextSecondary else if (isGold) GoldTextSecondary else MaterialTheme.colorScheme.onSurfaceVariant
                // Each item takes an equal weighted share of the Row, and the Row's 2 dp side
                // padding accounts for the 4 dp. For example, a 360 dp bar gives (360 − 4) / 6 − 1
                // ≈ 58.3 dp per label.
                val labelStyle = fittedNavLabelStyle((maxWidth - 4.dp) / NAV_ITEMS.size - 1.dp)

                // Tab-switch light sweep from the previous section to the new one.
                val light = rememberNavLight(activeTab, NAV_LIGHT_MILLIS)

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Each item compares its tab with activeTab directly, so an activeTab not in
                    // NAV_ITEMS leaves every item unselected.
                    NAV_ITEMS.forEach { item ->
                        val isSelected = (activeTab == item.tab)

                        BottomNavItem(
                            item = item,
                            isSelected = isSelected,
                            labelStyle = labelStyle,
                            light = light,
                            activeColor = activeColor,
                            inactiveColor = inactiveColor,
                            onClick = { onTabSelected(item.tab) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Passes every label so that one shared style is fitted to all six at the given width, in bold,
 * with NAV_MIN_LABEL_DP as the smallest font size; all items then render at the same size.
 */
@Composable
private fun fittedNavLabelStyle(maxLabelWidth: Dp): TextStyle {
    return fittedTextStyle(
        texts = NAV_LABELS,
        base = MaterialTheme.typography.labelSmall,
        maxWidth = maxLabelWidth,
        minSize = NAV_MIN_LABEL_DP,
        measureWeight = FontWeight.Bold
    )
}

/**
 * Relies on NAV_ITEMS being declared earlier in the file, since top-level properties initialize in
 * textual order; the fitted style measures exactly the strings the items display.
 */
private val NAV_LABELS = NAV_ITEMS.map { it.label }
private val NAV_MIN_LABEL_DP: Dp = 9.dp

@Composable
private fun RowScope.BottomNavItem(
    item: NavItem,
    isSelected: Boolean,
    labelStyle: TextStyle,
    light: NavLight,
    activeColor: Color,
    inactiveColor: Color,
    onClick: () -> Unit
) {
    // Remembered per item so the clickable keeps one interaction source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isCyberpunk = WhoCallerThemeStyle.isCyberpunk()
    val isGold = WhoCallerThemeStyle.isGold()

    // The label switches color as soon as selection changes, while the icon color goes through
    // navSectionColor and fades over the sweep.
    val baseContentColor = if (isSelected) activeColor else inactiveColor
    // The icon color follows the light sweep; the label uses the final selection color.
    val contentColor = navSectionColor(light, isSelected, item.tab, activeColor, inactiveColor)

    val iconSizeDp = AppTokens.Icon.nav
    // With snap() below, the size jumps straight to the selected or unselected token and no
    // interpolation runs.
    val targetSize = if (isSelected) AppTokens.Icon.navSelected else iconSizeDp
    val animatedSize by animateDpAsState(
        targetValue = targetSize,
        animationSpec = snap(),
        label = "iconSize"
    )

    // weight(1f) gives each of the six columns an equal width, which matches the per-label width
    // used to fit the text; indication is null, so taps show no ripple.
    Column(
        modifier = Modifier
            .weight(1f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 0.dp, vertical = 4.dp)
            .testTag(item.testTag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // Shows the filled icon when selected and the outlined one otherwise; the label doubles as
        // the content description.
        TronIcon(
            imageVector = if (isSelected) item.filledIcon else item.outlinedIcon,
            contentDescription = item.label,
            modifier = Modifier.size(animatedSize),
            tint = contentColor
        )

        // maxLines 2 with soft wrap lets a long label such as Sherlock AI break onto a second
        // line; anything past that is clipped rather than ellipsized.
        Text(
            text = item.label,
            color = baseContentColor,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            style = labelStyle,
            maxLines = 2,
            overflow = TextOverflow.Clip,
            softWrap = true
        )

        // Tiny line indicator under the selected tab in the cyberpunk and gold themes
        if (isCyberpunk && isSelected) {
            // The indicator is composed only for the selected item, so that column is taller by
            // the indicator plus its 3 dp spacing; the Row centers items vertically.
            val indicatorColor = CyberpunkCyan
            Box(
                modifier = Modifier
                    .width(12.dp)
                    .height(2.5.dp)
                    .clip(CircleShape)
                    .background(indicatorColor)
            )
        } else if (isGold && isSelected) {
            val indicatorColor = GoldPrimary
            Box(
                modifier = Modifier
                    .width(12.dp)
                    .height(2.5.dp)
                    .clip(CircleShape)
                    .background(indicatorColor)
            )
        }
    }
}

/**
 * Tron-styled variant of the bottom navigation bar, drawn on a chamfer-cut plate
 * with the same tabs.
 */
@Composable
private fun TronBottomNavBar(
    tab: WhoCallerTab,
    onTabSelected: (WhoCallerTab) -> Unit,
    modifier: Modifier,
    navigationBarInsets: PaddingValues
) {
    // One pulse state is created here and passed to every item, so all glows follow the same pulse
    // value.
    val tronPulse = rememberTronPulseState(2400)
    // Uses the same sweep mechanism as the standard bar, over 200 ms.
    val light = rememberNavLight(tab, TRON_NAV_LIGHT_MILLIS)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .testTag("bottom_navigation_bar")
            // Chamfer-cut nav plate.
            .TronChamferSurface(
                chamfer = 12.dp,
                fill = TronSurface.copy(alpha = TRON_NAV_PLATE_FILL_ALPHA),
                stroke = TronGold.copy(alpha = 0.55f),
                glow = TronEnergy.copy(alpha = 0.3f),
                glowWidth = 5.dp,
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The 6 dp horizontal padding narrows maxWidth before the label width is derived.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 8.dp)
                .padding(bottom = navigationBarInsets.calculateBottomPadding())
        ) {
            // Label style is fitted so the longest label fits one section.
            val labelWidth = (maxWidth / NAV_ITEMS.size - 2.dp).coerceAtLeast(24.dp)
            // Fitted to SHERLOCK AI, which has the most characters of the six uppercased labels,
            // with an 8 dp floor. labelWidth is maxWidth / 6 − 2 dp but never under 24 dp: 348 dp
            // gives 56 dp, while 120 dp gives 18 dp and is raised to 24 dp.
            val labelStyle = fittedTextStyle(
                texts = listOf("SHERLOCK AI"),
                base = TronType.hudLabel.copy(textAlign = TextAlign.Center),
                maxWidth = labelWidth,
                minSize = 8.dp
            ) {
                TronFittedLabel(
                    text = "SHERLOCK AI",
                    base = TronType.hudLabel.copy(textAlign = TextAlign.Center),
                    maxWidth = labelWidth
                )
            }
            // Unlike the standard bar, this Row has no padding of its own; spacing comes from the
            // BoxWithConstraints padding above.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                NAV_ITEMS.forEach { item ->
                    TronBottomNavItem(
                        item = item,
                        isSelected = tab == item.tab,
                        labelStyle = labelStyle,
                        pulse = tronPulse,
                        light = light,
                        onClick = { onTabSelected(item.tab) }
                    )
                }
            }
        }
    }
}

/**
 * Tron nav item: an energy icon in a pressable frame with a pulsing glow, a small
 * diamond marker, a neon label and a selection tick.
 */
@Composable
private fun RowScope.TronBottomNavItem(
    item: NavItem,
    isSelected: Boolean,
    labelStyle: TextStyle,
    pulse: State<Float>,
    light: NavLight,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Derived from the same interaction source the clickable uses, so pressing anywhere on the
    // column drives tronEnergyPress and the brighter glow.
    val pressState = rememberTronPressState(interactionSource)
    // The icon color follows the tab-switch light sweep.
    val tabColor = navSectionColor(
        light = light,
        selected = isSelected,
        tab = item.tab,
        activeColor = TronEnergyBright,
        inactiveColor = TronEnergy.copy(alpha = 0.58f)
    )
    // The glow fades between 0.45 and 0.92 over NAV_LIGHT_MILLIS (220 ms) whenever selection
    // flips.
    val lightGlow by animateFloatAsState(
        targetValue = if (isSelected) 0.92f else 0.45f,
        animationSpec = tween(NAV_LIGHT_MILLIS),
        label = "tronNavGlow"
    )

    // The diamond and tick below are hidden with alpha 0 rather than left out, so every column
    // keeps the same layout and the labels line up whether or not they are selected.
    Column(
        modifier = Modifier
            .weight(1f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 0.dp, vertical = 4.dp)
            .testTag(item.testTag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 36 dp slot stacks the frame, the glow and the 34 dp icon in that order, so the
            // icon draws on top.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .tronEnergyPress(pressState),
                contentAlignment = Alignment.Center
            ) {
                // Chamfered frame behind the selected icon.
                if (isSelected) {
                    // The frame is composed only for the selected item and sits beneath the glow
                    // and the icon.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .TronChamferSurface(
                                chamfer = 8.dp,
                                fill = TronEnergy.copy(alpha = 0.14f),
                                stroke = TronEnergyBright.copy(alpha = 0.8f),
                                glow = TronEnergy.copy(alpha = 0.35f)
                            )
                    )
                }
                // The glow is always composed; only its layer alpha depends on selection, pulse
                // and press.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .graphicsLayer {
                            // pulse.value is read inside graphicsLayer, so pulse changes update
                            // the layer without recomposing the item. Example: selected with pulse
                            // 1 gives 0.92 × 1.0 = 0.92, and pressed that becomes 1.15, clamped to
                            // 1; unselected with pulse 0 gives 0.45 × 0.82 ≈ 0.37.
                            alpha =
                                ((lightGlow * (0.82f + pulse.value * 0.18f)) * if (pressState.pressed) 1.25f else 1f)
                                    .coerceIn(0f, 1f)
                        }
                        .tronEnergyGlow(energy = TronEnergy)
                )
                TronIcon(
                    imageVector = if (isSelected) item.filledIcon else item.outlinedIcon,
                    contentDescription = item.label,
                    tint = tabColor,
                    glowColor = TronEnergy,
                    size = 34.dp,
                    breath = rememberStillTronPulse()
                )
            }
            // A small diamond marks the active section.
            Box(
                modifier = Modifier
                    .size(width = 4.dp, height = 10.dp)
                    .graphicsLayer { alpha = if (isSelected) 1f else 0f }
                    .rotate(45f)
                    .background(TronEnergy)
            )
        }
        // Neon HUD label, brighter when selected.
        TronNeonText(
            text = item.label.uppercase(Locale.ROOT),
            color = if (isSelected) TronEnergyBright else TronTextSecondary.copy(alpha = 0.78f),
            glowColor = if (isSelected) TronEnergy else TronEnergy.copy(alpha = 0.18f),
            modifier = Modifier.fillMaxWidth(),
            style = labelStyle
        )
        // Selection tick under the active label.
        Box(
            modifier = Modifier
                .width(20.dp)
                .height(7.dp)
                .graphicsLayer { alpha = if (isSelected) 1f else 0f }
                .drawWithCache {
                    // Computed once per size by drawWithCache: a 7 dp tall box with a 3 dp rail
                    // puts the rail top at 2 dp, which centers it.
                    val railHeight = 3.dp.toPx()
                    val railTop = (size.height - railHeight) / 2f
                    // Draws a faint fill over the whole box, then the brighter rail across the
                    // full 20 dp width.
                    onDrawBehind {
                        drawRect(color = TronEnergy.copy(alpha = 0.18f))
                        drawRect(
                            color = TronEnergyBright.copy(alpha = 0.6f),
                            topLeft = Offset(0f, railTop),
                            size = Size(size.width, railHeight)
                        )
                    }
                }
        )
    }
}

/**
 * Draws the bar with CALLS selected and a no-op callback.
 */
@Composable
private fun BottomNavBarPreview() {
    WhoCallerBottomNavBar(
        activeTab = WhoCallerTab.CALLS,
        onTabSelected = {}
    )
}

/**
 * Marks [tab] as most recently used and adds it to the retained set, evicting the
 * least recently used tab when the set would exceed [maxRetainedTabs]. Tabs outside
 * [rootTabs] are evicted first.
 */
fun retainedTabStateFor(
    state: RetainedTabState,
    tab: WhoCallerTab,
    rootTabs: List<WhoCallerTab> = ROOT_TABS,
    maxRetainedTabs: Int = MAX_RETAINED_TABS
): RetainedTabState {
    // A limit of 0 or below is treated as 1, so the newest tab can always be retained.
    val limit = maxRetainedTabs.coerceAtLeast(1)
    // recency is ordered oldest first, and removing then re-appending moves tab to the end.
    // Selecting CALLS with recency [CALLS, SEARCH] gives [SEARCH, CALLS]; selecting SEARCH leaves
    // it unchanged.
    val updatedRecency = (state.recency - tab) + tab
    // An already retained tab needs no eviction; only its recency can change.
    if (tab in state.tabs) {
        // Returns the same instance when tab was already the most recent, so reselecting the
        // current tab yields an unchanged state.
        return if (updatedRecency == state.recency) {
            state
        } else {
            state.copy(recency = updatedRecency)
        }
    }

    val updated = state.tabs + tab
    // Eviction only happens when adding pushes the set past the limit. Because tab was not
    // retained and the limit is at least 1, updated then holds at least one other tab, so the
    // final first {} below always finds one.
    val nextTabs = if (updated.size <= limit) {
        updated
    } else {
        // Preference order: first the least recent non-root tab, then the least recent tab of any
        // kind, and last, if recency names none of the retained tabs, the first retained tab other
        // than tab. Example with limit 3: with tabs and recency both [CALLS, PERSONAL_CHAT,
        // SEARCH], adding DIALER evicts PERSONAL_CHAT even though CALLS is older; with only root
        // tabs retained, CALLS would go.
        val eviction = updatedRecency.firstOrNull { it != tab && it in updated && it !in rootTabs }
            ?: updatedRecency.firstOrNull { it != tab && it in updated }
            ?: updated.first { it != tab }
        // Drops exactly one tab and keeps insertion order for the rest, so a state already over
        // the limit shrinks by only one per call.
        updated.filterNot { it == eviction }
    }
    // Removes recency entries for tabs no longer retained, including the evicted one, so on this
    // path recency lists only retained tabs.
    val nextRecency = updatedRecency.filter { it in nextTabs }
    return RetainedTabState(nextTabs, nextRecency)
}
