/*
 * Renders a spam-protection screen from a list of flagged callers, an auto-block flag and a
 * protection level string, all supplied by the caller. Every user action (toggle, report, row tap,
 * back) leaves through a callback, and the only state the screen keeps is the chosen sort order.
 * SpamShieldScreen sorts the list by that order, then draws a status banner with counters, a
 * report action, a row of sort chips, and either one SpamShieldItemContent row per caller or SpamEmptyState
 * when the list is empty. Each composable asks WhoCallerThemeStyle.isTron() and draws either a
 * neon variant from the Tron components or a plain Material 3 variant, with the same content and
 * callbacks. A SurfaceMeter is opened when the screen enters composition and closed when it
 * leaves.
 */
package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CallerEntity
import com.example.ui.components.SurfaceMeter
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonButton
import com.example.ui.components.TronNeonText
import com.example.ui.components.TronPulseIndicator
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronGoldDeep
import com.example.ui.theme.TronHotWhite
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronRedDeep
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText
import com.example.ui.theme.TronTextSecondary
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.filled.Info

/**
 * Stateless apart from the sort choice: autoBlock and protectionLevel are only displayed, and
 * changes go back through onToggleAutoBlock, onReportSpamClick, onCallerClick and onBack, so the
 * caller must pass new values for the screen to change. The spammers list is shown in full,
 * reordered by the selected sort option.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpamShieldScreen(
    spammers: List<CallerEntity>,
    autoBlock: Boolean,
    protectionLevel: String,
    onToggleAutoBlock: (Boolean) -> Unit,
    onReportSpamClick: () -> Unit,
    onCallerClick: (CallerEntity) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Always enabled, so the system back gesture calls onBack just like the top bar arrow, and
    // nothing earlier in the back stack receives it while this screen is composed.
    BackHandler(enabled = true) { onBack() }
    // Held with remember, so the choice survives recomposition but resets to "Most Reports"
    // whenever the screen leaves composition.
    var sortOption by remember { mutableStateOf("Most Reports") }
    // These labels are both the chip text and the keys matched in the sort below. A label with no
    // matching branch there falls through to sorting by spamCount.
    val sortOptions = listOf("Most Reports", "Lowest Rating", "Highest Rating", "Most Reviews")
    // Read once per composition and shared by every branch below, so the banner, the chips and the
    // rows switch style together.
    val tron = WhoCallerThemeStyle.isTron()

    val ctx = LocalContext.current
    // Created once per composition, so open and close below act on the same instance.
    val meter = remember { SurfaceMeter() }
    // Keyed on Unit, so open runs once when the screen appears and close runs once when it is
    // disposed, not on every recomposition.
    DisposableEffect(Unit) {
        meter.open(ctx, "REALTIME_SPAM_SHIELD", "Cloud spam and scam radar")
        onDispose { meter.close(ctx, "REALTIME_SPAM_SHIELD") }
    }

    // Recomputed only when the spammers list or sortOption changes. Kotlin's sortedBy and
    // sortedByDescending are stable, so ties keep their input order: spamCount values 5, 9, 5 come
    // out as 9, then the first 5, then the second 5.
    val sortedSpammers = remember(spammers, sortOption) {
        when (sortOption) {
            "Lowest Rating" -> spammers.sortedBy { it.rating }
            "Highest Rating" -> spammers.sortedByDescending { it.rating }
            "Most Reviews" -> spammers.sortedByDescending { it.ratingsCount }
            // "Most Reports" and anything unknown
            else -> spammers.sortedByDescending { it.spamCount }
        }
    }
    // One SpamShieldItemContent row per caller in sorted order; a row's click passes its caller
    // to onCallerClick.
    val spammerRow = remember(sortedSpammers, tron, onCallerClick) { SpamShieldItemContent(sortedSpammers, tron, onCallerClick) }

    // In the Tron style the scaffold and top bar are transparent, so whatever is drawn behind the
    // screen shows through.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The header icon has no content description; the title text beside it
                        // carries the meaning.
                        TronIcon(Icons.Default.Shield, null, Modifier.size(22.dp), if (tron) TronGoldBright else MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(10.dp))
                        if (tron) {
                            TronNeonText(
                                text = "SPAM SHIELD",
                                color = TronText,
                                glowColor = TronGold,
                                style = TronType.displayName.copy(fontSize = 16.sp, letterSpacing = 1.2.sp),
                                glowRadius = 8.dp
                            )
                        } else {
                            Text("Spam Shield", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface
                )
            )
        },
        containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface
    ) { paddingValues ->
        Box(
            modifier = modifier.fillMaxSize().padding(paddingValues),
            contentAlignment = Alignment.TopCenter
        ) {
            // Caps the list at 840dp wide; the enclosing Box centers it horizontally on wider
            // screens.
            LazyColumn(
                modifier = Modifier.fillMaxSize().widthIn(max = 840.dp).padding(horizontal = AppTokens.Spacing.screenH),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // First list item: the status banner. Its testTag lets UI tests find it.
                item {
                    Spacer(modifier = Modifier.height(8.dp))
                    // In the Tron style the card itself is transparent and tronRadiantPlate draws
                    // the surface. In the plain style the container color carries the state:
                    // primaryContainer when auto-block is on, errorContainer when paused.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("spam_protection_banner")
                            .then(
                                if (tron) Modifier.tronRadiantPlate(
                                    16.dp,
                                    TronSurface.copy(alpha = 0.94f),
                                    TronGold,
                                    TronGoldBright,
                                    TronRed
                                ) else Modifier
                            ),
                        shape = if (tron) TronCutShape(16.dp) else AppShape.sheet,
                        colors = CardDefaults.cardColors(
                            containerColor = if (tron) Color.Transparent else if (autoBlock) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer
                        )
                    ) {
                        Column(modifier = Modifier.padding(20.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // A 50dp badge behind the shield icon. The plain style clips it to
                                // a circle before filling it, so the fill stays round, and uses
                                // primary or error to match the banner state.
                                Box(
                                    modifier = Modifier
                                        .size(50.dp)
                                        .then(
                                            if (tron) Modifier.tronRadiantPlate(
                                                12.dp,
                                                TronGold.copy(alpha = 0.14f),
                                                TronGold,
                                                TronGoldBright,
                                                TronRed,
                                                false,
                                                false
                                            ) else Modifier.clip(CircleShape).background(
                                                if (autoBlock) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
                                            )
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    TronIcon(Icons.Default.Shield, null, Modifier.size(AppTokens.Icon.xl), if (tron) TronGoldBright else MaterialTheme.colorScheme.onPrimary)
                                }
                                Spacer(modifier = Modifier.width(16.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    if (tron) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            // Pulses only while auto-block is on; when paused it
                                            // stays still and turns red.
                                            TronPulseIndicator(
                                                modifier = Modifier.size(9.dp),
                                                color = if (autoBlock) TronGoldBright else TronRed,
                                                pulsing = autoBlock,
                                            )
                                            Spacer(Modifier.width(8.dp))
                                            TronNeonText(
                                                text = if (autoBlock) "SPAM SHIELD ACTIVE" else "SPAM SHIELD PAUSED",
                                                color = if (autoBlock) TronText else TronRed,
                                                glowColor = TronGold.copy(alpha = 0.55f),
                                                style = TronType.displayName.copy(fontSize = AppTokens.Type.titleMd, lineHeight = 24.sp),
                                                glowRadius = 10.dp
                                            )
                                        }
                                        Spacer(Modifier.height(2.dp))
                                        // The level string is shown uppercased in the Tron style
                                        // and verbatim in the plain one.
                                        TronNeonText(
                                            text = "LEVEL: ${protectionLevel.uppercase()}",
                                            color = TronTextSecondary,
                                            glowColor = TronGold.copy(alpha = 0.3f),
                                            style = TronType.hudCaption,
                                            glowRadius = 6.dp
                                        )
                                    } else {
                                        Text(
                                            text = if (autoBlock) "Spam Shield Active" else "Spam Shield Paused",
                                            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                                        )
                                        Text(
                                            text = "Level: $protectionLevel",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodyMedium
                                        )
                                    }
                                }
                                if (tron) {
                                    Spacer(Modifier.width(8.dp))
                                    // A controlled switch: checked comes only from autoBlock, and
                                    // onToggleAutoBlock receives the requested new value. The
                                    // thumb moves only after the caller passes the updated
                                    // autoBlock back in.
                                    Switch(
                                        checked = autoBlock,
                                        onCheckedChange = onToggleAutoBlock,
                                        colors = SwitchDefaults.colors(
                                            checkedThumbColor = TronHotWhite,
                                            checkedTrackColor = TronGold.copy(alpha = 0.45f),
                                            checkedBorderColor = TronGoldBright,
                                            uncheckedThumbColor = TronTextSecondary,
                                            uncheckedTrackColor = TronSurfaceVariant,
                                            uncheckedBorderColor = TronGoldDeep.copy(alpha = 0.7f)
                                        )
                                    )
                                } else {
                                    // Same controlled switch as the Tron branch, with only the
                                    // checked thumb color overridden.
                                    Switch(
                                        checked = autoBlock,
                                        onCheckedChange = onToggleAutoBlock,
                                        colors = SwitchDefaults.colors(checkedThumbColor = MaterialTheme.colorScheme.primary)
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                            // Three equal-width counters share the row through weight(1f).
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                // Sums spamCount over every caller. Sorting does not change the
                                // sum, so spamCount values 3, 0 and 12 give "15", and the second
                                // badge gives "3".
                                val totalSpamCalls = sortedSpammers.sumOf { it.spamCount }
                                StatBadge(totalSpamCalls.toString(), "Spam Detected", Modifier.weight(1f))
                                StatBadge(sortedSpammers.size.toString(), "Spammers Flagged", Modifier.weight(1f))
                                // The third badge shows "Active" or "Paused" to match autoBlock.
                                StatBadge(if (autoBlock) "Active" else "Paused", "Live Shield", Modifier.weight(1f))
                            }
                        }
                    }
                }

                // Report action. Both styles call onReportSpamClick and pass no data.
                item {
                    if (tron) {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            TronNeonText(
                                text = "REPORT A SUSPICIOUS NUMBER",
                                color = TronText,
                                glowColor = TronGold.copy(alpha = 0.5f),
                                style = TronType.displayName.copy(fontSize = AppTokens.Type.titleMd, lineHeight = 24.sp),
                                glowRadius = 10.dp
                            )
                            Spacer(Modifier.height(10.dp))
                            // Full-width button with a red edge in the Tron style, placed below
                            // its heading instead of beside it.
                            TronNeonButton(
                                onClick = onReportSpamClick,
                                modifier = Modifier.fillMaxWidth(),
                                label = "REPORT SPAM",
                                icon = Icons.Default.ReportProblem,
                                color = TronRed
                            )
                        }
                    } else {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = "Report Suspicious Number",
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                            )
                            // A weighted spacer pushes the button to the trailing edge of the row.
                            Spacer(modifier = Modifier.weight(1f))
                            Button(
                                onClick = onReportSpamClick,
                                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                            ) {
                                Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.md))
                                Spacer(modifier = Modifier.width(4.dp))
                                Text("Report")
                            }
                        }
                    }
                }

                // Section heading plus the sort chips. This item is shown even when the list is
                // empty.
                item {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        if (tron) {
                            TronNeonText(
                                text = "TOP REPORTED SPAMMERS & SCAMMERS",
                                color = TronGoldBright,
                                glowColor = TronGold.copy(alpha = 0.5f),
                                style = TronType.displayName.copy(fontSize = AppTokens.Type.titleMd, lineHeight = 24.sp),
                                glowRadius = 10.dp
                            )
                        } else {
                            Text(
                                text = "Top Reported Spammers & Scammers",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                            )
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        // Scrolls sideways, so the four chips stay on one line on narrow screens
                        // instead of being squeezed.
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // A chip is selected when its label equals sortOption. Tapping it
                            // updates that state, which reruns the remembered sort above and
                            // reorders the rows.
                            sortOptions.forEach { opt ->
                                SpamSortChip(opt, sortOption == opt, { sortOption = opt })
                            }
                        }
                    }
                }

                // Checks the unsorted input; sortedSpammers has the same size, so items below then
                // adds no rows and only the empty state appears.
                if (spammers.isEmpty()) {
                    item {
                        SpamEmptyState()
                    }
                }

                // One row per caller in sorted order. Each row's click passes its own CallerEntity
                // to onCallerClick.
                items(sortedSpammers.size) { index -> spammerRow(this, index) }

                // Trailing space so the last row can scroll clear of the screen's bottom edge.
                item {
                    Spacer(Modifier.height(80.dp))
                }
            }
        }
    }
}

/**
 * One sort option as a tappable chip. The Tron style keeps a 48dp minimum height. clickable comes
 * before padding, so the padded area is also part of the touch target. Plate colors and the glow
 * both brighten when selected.
 */
@Composable
private fun SpamSortChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val tron = WhoCallerThemeStyle.isTron()
    if (tron) {
        val plate = Modifier
            .heightIn(min = 48.dp)
            .tronRadiantPlate(
                10.dp,
                if (selected) TronGold.copy(alpha = 0.16f) else TronSurface.copy(alpha = 0.88f),
                if (selected) TronGold else TronGoldDeep,
                if (selected) TronGoldBright else TronGoldDeep.copy(alpha = 0.8f),
                if (selected) TronRed else TronRedDeep.copy(alpha = 0.6f),
                false,
                selected
            )
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 8.dp)
        Box(plate, contentAlignment = Alignment.Center) {
            // The label is uppercased and held to one line with an ellipsis, so long labels never
            // make a chip taller.
            SpamGlowText(
                text = label.uppercase(),
                color = if (selected) TronGoldBright else TronTextSecondary,
                glowColor = (if (selected) TronGold else TronGoldDeep).copy(alpha = if (selected) 0.55f else 0.35f),
                style = TronType.hudLabel,
                glowRadius = 6.dp,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
    } else {
        // Clipped before background and clickable, so both the fill and the press feedback follow
        // the thumbnail shape.
        Box(
            modifier = Modifier
                .clip(AppShape.thumbnail)
                .background(if (selected) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.surfaceVariant)
                .clickable { onClick() }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The plain style keeps the label's original case. A selected chip sets onPrimary text
            // over the error fill.
            Text(label, color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppTokens.Type.labelMd, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Text with a soft halo in glowColor, drawn beneath the glyphs.
 */
@Composable
internal fun SpamGlowText(
    text: String,
    color: Color,
    glowColor: Color,
    style: TextStyle,
    modifier: Modifier = Modifier,
    glowRadius: Dp = 8.dp,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip
) {
    // Shadow takes its blur radius in pixels, so glowRadius is converted with the current density.
    val density = LocalDensity.current
    // The glow is drawn as a zero-offset text shadow
    val glowStyle = remember(style, glowColor, glowRadius, density) {
        // Rebuilt only when the style, color, radius or density changes, so recompositions with
        // the same inputs reuse the same TextStyle.
        style.copy(shadow = Shadow(glowColor, Offset.Zero, with(density) { glowRadius.toPx() }))
    }
    // modifier and color are passed by position, matching Text's parameter order.
    Text(text, modifier, color, overflow = overflow, maxLines = maxLines, style = glowStyle)
}

/**
 * A value above a caption, centered in its column. The number arrives as a string, so the caller
 * does any formatting. The caption is uppercased only in the Tron style.
 */
@Composable
fun StatBadge(number: String, label: String, modifier: Modifier = Modifier) {
    val tron = WhoCallerThemeStyle.isTron()
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        if (tron) {
            // The value is drawn larger and brighter than the caption beneath it, which gets a
            // thinner, fainter border.
            TronNeonText(
                text = number,
                color = TronGoldBright,
                glowColor = TronGold.copy(alpha = 0.6f),
                style = TronType.displayNumber.copy(fontSize = AppTokens.Type.titleMd, lineHeight = 24.sp),
                glowRadius = 10.dp
            )
            Spacer(Modifier.height(2.dp))
            TronNeonText(
                text = label.uppercase(),
                color = TronTextSecondary,
                glowColor = TronGold.copy(alpha = 0.28f),
                style = TronType.hudCaption,
                glowRadius = 5.dp
            )
        } else {
            Text(number, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold))
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Placeholder shown in place of caller rows when the list is empty. It has the same icon-and-text
 * layout in both styles, and only the Tron style adds the framing plates.
 */
@Composable
private fun SpamEmptyState() {
    val tron = WhoCallerThemeStyle.isTron()

    // The Tron plate is applied before padding, so it covers the padded area; the plain style adds
    // padding only.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (tron) Modifier.tronRadiantPlate(
                    14.dp,
                    TronSurface.copy(alpha = 0.92f),
                    TronGold,
                    TronGoldBright,
                    TronRed,
                ) else Modifier,
            )
            .padding(horizontal = 18.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // In the plain style this 56dp box has no background, so only the icon shows.
        Box(
            modifier = Modifier
                .size(56.dp)
                .then(
                    if (tron) Modifier.tronRadiantPlate(
                        12.dp,
                        TronGold.copy(alpha = 0.14f),
                        TronGold,
                        TronGoldBright,
                        TronRed,
                        false,
                        false,
                    ) else Modifier,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative icon with no content description, tinted to match the active style.
            TronIcon(
                Icons.Default.Security,
                contentDescription = null,
                modifier = Modifier.size(AppTokens.Icon.xl),
                tint = if (tron) TronGoldBright else MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.height(12.dp))
        if (tron) {
            TronNeonText(
                text = "NO SPAM FLAGGED YET",
                color = TronText,
                glowColor = TronGold.copy(alpha = 0.55f),
                style = TronType.displayName.copy(fontSize = AppTokens.Type.bodyMd, lineHeight = 20.sp),
                glowRadius = 9.dp,
            )
            Spacer(Modifier.height(6.dp))
            // Same message in both styles; only the text styling differs.
            TronNeonText(
                text = "Your shield is watching. Anyone you report will show up here.",
                color = TronTextSecondary,
                glowColor = TronGold.copy(alpha = 0.25f),
                style = TronType.body.copy(fontSize = AppTokens.Type.labelMd, lineHeight = 18.sp),
                glowRadius = 5.dp,
            )
        } else {
            Text(
                text = "No spam flagged yet",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            )
            Text(
                text = "Your shield is watching. Anyone you report will show up here.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// Shared stateless composable lambdas used by the spam shield screen.
public object ComposableSingletonsSpamShieldScreenKt {
  /**
   * The integer is the lambda's composition group key and false marks it untracked, which fits a
   * body that reads no changing state; every field below follows this pattern.
   */
  internal val spamListSpacerItem: @Composable() (LazyItemScope.() -> Unit) = {
    Spacer(modifier = Modifier.height(16.dp))
  }

  internal val spamShieldBackIcon: @Composable() (() -> Unit) = {
    TronIcon(
      icon = Icons.AutoMirrored.Filled.ArrowBack,
      contentDescription = "Back"
    )
  }

  /**
   * The LazyItemScope receiver lets this empty state go into a lazy list as an item.
   */
  internal val spamEmptyStateItem: @Composable() (LazyItemScope.() -> Unit) = {
    SpamEmptyState()
  }

  internal val viewReviewButtonContent: @Composable() (RowScope.() -> Unit) = {
    // The icon has no content description because the text beside it labels it; the label keeps to
    // one line and ends in an ellipsis when space runs out.
    TronIcon(
      icon = Icons.Default.Info,
      contentDescription = null,
      modifier = Modifier.size(AppTokens.Icon.sm)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text(
      text = "View Review",
      fontSize = AppTokens.Type.labelMd,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
  }

  internal val reportSpamButtonContent: @Composable() (RowScope.() -> Unit) = {
    TronIcon(
      icon = Icons.Default.ReportProblem,
      contentDescription = null,
      modifier = Modifier.size(AppTokens.Icon.sm)
    )
    Spacer(modifier = Modifier.width(6.dp))
    // With no line limit or font size given, this label takes the surrounding text style and may
    // wrap.
    Text(text = "Report Spam")
  }
}
