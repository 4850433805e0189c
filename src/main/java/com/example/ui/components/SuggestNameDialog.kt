/*
 * Shows a full-screen modal in which the user suggests or edits a contact name for one phone
 * number, and hands the trimmed name back through `onConfirm`. `SuggestNameDialog` holds the typed
 * text, a validity flag and a focus flag in Compose state. It routes every close path (scrim
 * dismiss, close icon, Cancel, and the step after a confirm) through one callback returned by
 * `rememberAutoDismissSignal`. When `WhoCallerThemeStyle.isTron()` holds, it swaps in the console
 * title, the action rails and a sweeping top band, which is driven by the `scan` state from
 * `rememberTronRadianceState`. Otherwise it uses plain Material text and buttons. The remaining
 * composables are the console building blocks: a bloom-plus-plate modifier, the band, the action
 * rail and the title.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronDeepSpace
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronHotWhite
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronSurfaceVariant
import com.example.ui.theme.TronText
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.fluid
import com.example.util.PhoneNumberNormalizer
import com.example.util.TextBoxCharacterCountPill
import com.example.util.TextBoxGuardrails

/**
 * Corner chamfer for Tron console modal surfaces.
 */
val ConsoleModalChamfer = 16.dp

/**
 * Modal for suggesting (or editing) a contact name for a phone number.
 *
 * In Tron themes the title, actions and a top scan band use the Tron console styling;
 * other themes use the Material composition (glassmorphic card, outlined buttons).
 */
@Composable
fun SuggestNameDialog(
    phone: String,
    name: String = "",
    onDismiss: () -> Unit,
    onConfirm: (phone: String, suggestedName: String) -> Unit
) {
    // Pre-fill only with a real name, not placeholders or the number itself.
    var textValue by remember {
        // The seed is computed once, because `remember` has no keys, so a later change to `name`
        // does not reset the field. The name is trimmed and then dropped if it is blank, if it
        // matches a placeholder case-insensitively, or if it is the same number as `phone`. For
        // example, `"  unknown caller "` trims to `"unknown caller"`, matches, and the field
        // starts empty.
        val trimmed = name.trim()
        mutableStateOf(
            if (trimmed.isNotBlank() &&
                !trimmed.equals("Unknown", ignoreCase = true) &&
                !trimmed.equals("Unknown Caller", ignoreCase = true) &&
                !trimmed.equals("Unknown Number", ignoreCase = true) &&
                !trimmed.equals("Calling\u2026", ignoreCase = true) &&
                !trimmed.equals("Outgoing Call", ignoreCase = true) &&
                !trimmed.equals("Incoming Call", ignoreCase = true) &&
                !PhoneNumberNormalizer.isSameNumber(trimmed, phone)
            ) trimmed else ""
        )
    }
    // Recomputed on every recomposition from the current text. The trimmed text must be at least 2
    // characters, must not be `"Unknown"` in any case, and must not be the same number as `phone`.
    // For example, `" A "` trims to `"A"`, which has length 1 and is invalid, while `"Al"` passes.
    val isValid = textValue.trim().isNotBlank() &&
        textValue.trim().length >= 2 &&
        !textValue.trim().equals("Unknown", ignoreCase = true) &&
        !PhoneNumberNormalizer.isSameNumber(textValue.trim(), phone)
    // Set only to true in this function, by the field's focus listener and by each edit, so once
    // the user touches the field it stays true for the dialog's lifetime.
    var focused by remember { mutableStateOf(false) }

    // The condition passed is true only while the field has never been focused or edited and the
    // text is blank. The returned callback replaces `onDismiss` everywhere below, so all closes
    // share this one path.
    val autoDismiss = rememberAutoDismissSignal(!focused && textValue.isBlank(), 2000L, onDismiss)

    // Read on each composition; every Tron/Material branch below and the radiance state depend on
    // this one flag.
    val isTron = WhoCallerThemeStyle.isTron()
    // Supplies the `scan` state that animates the top band; it is created whether or not the Tron
    // branch draws.
    val radiance = rememberTronRadianceState(enabled = isTron)

    // `usePlatformDefaultWidth = false` lets the card span the screen minus the 20dp side padding.
    // `decorFitsSystemWindows = false` lets the window draw under the system bars, which is why
    // the scrim box applies the bar and IME insets itself.
    Dialog(
        onDismissRequest = autoDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        // Full-screen scrim; the card is kept clear of the system bars and the IME.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.65f))
                .keepClearOfSystemBars()
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // This wrapper Box gives the band a `BoxScope` so it can align to the top of the card,
            // and it lets the band be stacked over the card.
            Box(modifier = Modifier.fillMaxWidth().wrapContentHeight(), contentAlignment = Alignment.TopStart) {
                // Chooses editing wording and icons over suggestion wording. It tests the
                // trimmed `name` against the same placeholders as the seed and the number,
                // independently of how the field was seeded.
                val trimmedName = name.trim()
                val isEditing = trimmedName.isNotBlank() && 
                                !trimmedName.equals("Unknown", ignoreCase = true) && 
                                !trimmedName.equals("Unknown Caller", ignoreCase = true) && 
                                !trimmedName.equals("Unknown Number", ignoreCase = true) &&
                                !trimmedName.equals("Calling\u2026", ignoreCase = true) &&
                                !trimmedName.equals("Outgoing Call", ignoreCase = true) &&
                                !trimmedName.equals("Incoming Call", ignoreCase = true) &&
                                !PhoneNumberNormalizer.isSameNumber(trimmedName, phone)
                
                // The vertical scroll keeps the whole card reachable when the IME padding shrinks
                // the space above. A null border colour leaves the Material card without a rim.
                GlassmorphicCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .verticalScroll(rememberScrollState()),
                    shape = AppShape.card,
                    elevation = 16.dp,
                    contentPadding = PaddingValues(20.dp)
                ) {
                    // Header
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Circular 40dp badge; its icon (Edit or CloudUpload) matches the icon
                            // used on the confirm action.
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.primaryContainer),
                                contentAlignment = Alignment.Center
                            ) {
                                TronIcon(
                                    imageVector = if (isEditing) Icons.Filled.Edit else Icons.Filled.CloudUpload,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                            Spacer(Modifier.width(12.dp))
                            Column {
                                // Tron shows a kicker plus a HUD-style title. Both branches use
                                // the same title text and the same fluid 17sp size.
                                if (isTron) {
                                    // Instrument range header: HUD kicker + mono title.
                                    TronConsoleModalTitle(
                                        text = if (isEditing) "Edit Contact Name" else "Suggest Name",
                                        kicker = if (isEditing) "EDIT NAME" else "SUGGEST NAME",
                                        kickerColor = TronGoldBright,
                                        titleColor = TronText,
                                        titleSize = 17.sp.fluid()
                                    )
                                } else {
                                    Text(
                                        text = if (isEditing) "Edit Contact Name" else "Suggest Name",
                                        fontSize = 17.sp.fluid(),
                                        fontWeight = FontWeight.Bold,
                                        color = MaterialTheme.colorScheme.onSurface
                                    )
                                }
                                // Subtitle shared by both themes, worded by `isEditing`.
                                Text(
                                    text = if (isEditing) "Syncs with Google Contacts & Cloud" else "Contribute to Cloud Directory",
                                    fontSize = 11.5.sp.fluid(),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                        // Closing from the header goes through `autoDismiss`, like every other
                        // exit.
                        IconButton(onClick = autoDismiss, modifier = Modifier.size(48.dp)) {
                            Icon(Icons.Filled.Close, contentDescription = "Close", modifier = Modifier.size(16.dp))
                        }
                    }

                    Spacer(Modifier.height(14.dp))

                    // Phone number banner
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = AppShape.thumbnail,
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Text(
                                text = "Phone:",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(Modifier.width(8.dp))
                            // `formatDisplay` is used only for display; `onConfirm` receives the
                            // raw `phone` argument unchanged.
                            Text(
                                text = PhoneNumberNormalizer.formatDisplay(phone),
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                    
                    Spacer(Modifier.height(12.dp))

                    // Explanatory copy worded by `isEditing`; it is the only multi-line text,
                    // hence the explicit 16sp line height.
                    Text(
                        text = if (isEditing) "Updating this name will immediately save to your Android phonebook, sync to Google Contacts, and update your call history." else "Know this person or business? Suggest their correct name to improve caller identification for everyone.",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        lineHeight = 16.sp
                    )

                    // The field below marks `focused` on any focus gain and on every edit, and
                    // stores each edit after passing it through `TextBoxGuardrails.clampName`. Its
                    // count pill reports `textValue.length` against 50.
                    Spacer(Modifier.height(14.dp))

                    // Input field
                    OutlinedTextField(
                        value = textValue,
                        onValueChange = { 
                            focused = true
                            textValue = TextBoxGuardrails.clampName(it)
                        },
                        modifier = Modifier.fillMaxWidth()
                            .onFocusChanged { if (it.isFocused) focused = true },
                        label = { Text(if (isEditing) "Contact Name" else "Correct Name or Business Name") },
                        placeholder = { Text("Enter the correct name (min 2 chars)") },
                        leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
                        trailingIcon = {
                            TextBoxCharacterCountPill(
                                textValue.length,
                                50,
                                Modifier.padding(end = 6.dp)
                            )
                        },
                        singleLine = true,
                        shape = AppShape.button,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surface,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surface
                        )
                    )

                    Spacer(Modifier.height(18.dp))

                    // Action buttons
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Tron gets console action rails and other themes get Material buttons. In
                        // both, Cancel takes weight 1 and confirm takes 1.4, so on a 300dp row
                        // minus the 10dp gap, confirm gets about 171dp and Cancel about 122dp.
                        if (isTron) {
                            // Tron console actions: secondary Cancel + primary confirm.
                            TronConsoleModalAction(
                                text = "Cancel",
                                onClick = autoDismiss,
                                modifier = Modifier.weight(1f),
                                icon = Icons.Filled.Close,
                                primary = false
                            )
                            TronConsoleModalAction(
                                text = if (isEditing) "Save & Sync" else "Submit Suggestion",
                                onClick = {
                                    if (isValid) {
                                        // The click handler re-checks `isValid` even though the
                                        // action is disabled when invalid. The name is trimmed
                                        // before it is sent, and the dialog closes only after
                                        // `onConfirm` returns.
                                        onConfirm(phone, textValue.trim())
                                        autoDismiss()
                                    }
                                },
                                modifier = Modifier.weight(1.4f),
                                enabled = isValid,
                                icon = if (isEditing) Icons.Filled.Edit else Icons.Filled.CloudUpload,
                                primary = true
                            )
                        } else {
                            // Material Cancel: same dismissal path as the close icon, fixed 48dp
                            // height to line up with the confirm button.
                            OutlinedButton(
                                onClick = autoDismiss,
                                modifier = Modifier.weight(1f).height(48.dp),
                                shape = AppShape.chip,
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                            ) {
                                Text("Cancel")
                            }
                            Button(
                                onClick = {
                                    if (isValid) {
                                        // Same order as the Tron branch: confirm with the original
                                        // phone and the trimmed name, then dismiss.
                                        onConfirm(phone, textValue.trim())
                                        autoDismiss()
                                    }
                                },
                                modifier = Modifier.weight(1.4f).height(48.dp),
                                enabled = isValid,
                                shape = AppShape.chip,
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                            ) {
                                // The icon inherits the button's content colour here, since no
                                // tint is passed.
                                TronIcon(
                                    imageVector = if (isEditing) Icons.Filled.Edit else Icons.Filled.CloudUpload,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(if (isEditing) "Save & Sync" else "Submit Suggestion", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                            }
                        }
                    }
                }

                // Tron: gold scan band sweeping across the top edge of the card, drawn after
                // the card so it paints on top.
                if (isTron) {
                    // Placed after the card inside the same Box, so it composes and paints above
                    // the card's top edge; `radiance.scan` drives its position.
                    TronConsoleModalBand(
                        sweep = radiance.scan,
                        color = TronGoldBright
                    )
                }
            }
        }
    }
}

// ─────────────────────────── Tron console modal composables ───────────────────────────

/**
 * Tron console modal card surface: a bloom halo over the top-left corner, then the shared
 * [tronRadiantPlate] instrument plate (chamfer, rim, corner brackets, scan/breath light)
 * over the given substrate.
 */
@Composable
fun Modifier.tronConsoleModalPlate(
    hairlineColor: Color = TronGold,
    cornerColor: Color = TronGoldBright,
    substrate: Color = TronSurface,
    energy: Color = TronEnergy,
    chamfer: Dp = ConsoleModalChamfer,
    breath: State<Float>,
    scan: State<Float>
): Modifier {
    // The bloom is applied to the receiver first and the instrument plate is chained after it. The
    // bloom is anchored top-left with a 160dp radius, using the hairline and corner colours as its
    // pair.
    val bloomed = this.tronRadiantBloom(
        breath = breath,
        energy = TronEnergyPair(hairlineColor, cornerColor, 160.dp, 1f),
        anchor = TronRadianceAnchor.TopLeft,
        radius = 160.dp
    )
    // The plate receives the same `breath` state as the bloom, so both follow one animation, plus
    // `scan` and the chamfer, substrate and colour arguments unchanged.
    return bloomed.tronRadiantPlate(
        breath = breath,
        scan = scan,
        inset = chamfer,
        fill = substrate,
        accent = hairlineColor,
        edge = cornerColor,
        rail = energy
    )
}

/**
 * Tron console modal top energy band: a 3dp strip aligned to the top-center of the box,
 * inset by [chamfer] on both sides, across which a gold hot spot travels following [sweep].
 */
@Composable
fun BoxScope.TronConsoleModalBand(
    sweep: State<Float>,
    color: Color = TronGoldBright,
    chamfer: Dp = ConsoleModalChamfer,
) {
    // `align` needs the `BoxScope` receiver. The horizontal padding insets the 3dp strip by
    // `chamfer` on each side before the height is fixed.
    val modifier = Modifier
        .align(Alignment.TopCenter)
        .fillMaxWidth()
        .padding(horizontal = chamfer)
        .height(3.dp)
    // The cache block is remembered per `sweep` and `color`. Width, spot and height are computed
    // there and refreshed when the layout size changes. `sweep.value` is read only inside
    // `onDrawBehind`, so animation frames redraw without rebuilding the cache.
    val draw: CacheDrawScope.() -> DrawResult = remember(sweep, color) {
        {
            val w = size.width
            // The hot spot is 34% of the strip width; for a 300px strip that is 102px.
            val spot = w * 0.34f
            val h = size.height
            onDrawBehind {
                // Spot travels from fully off the left edge to fully off the right edge.
                val x = sweep.value * (w + spot) - spot
                // The gradient is transparent at both ends and 80% alpha at x, painted across the
                // full strip rect; outside the start/end range the gradient's edge colours apply,
                // which are transparent.
                drawRect(
                    brush = Brush.horizontalGradient(
                        listOf(Color.Transparent, color.copy(alpha = 0.80f), Color.Transparent),
                        startX = x - spot * 0.5f, endX = x + spot * 0.5f
                    ),
                    topLeft = Offset(0f, 0f), size = Size(w, h)
                )
                // A 1px line at 26% alpha runs along the strip's bottom edge on every frame,
                // independent of the sweep.
                drawLine(
                    color = TronHotWhite.copy(alpha = 0.26f),
                    start = Offset(0f, h), end = Offset(w, h), strokeWidth = 1f
                )
            }
        }
    }
    Box(modifier = modifier.drawWithCache(draw))
}

/**
 * Tron console modal action — instrument command rail.
 * Primary: [fillColor] fill with a `TronDeepSpace` label. Secondary: `TronSurfaceVariant`
 * fill with an [accentColor] label. Disabled actions use a flat translucent cut-corner fill.
 */
@Composable
fun TronConsoleModalAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    fillColor: Color = TronGold,
    accentColor: Color = TronGoldBright,
    primary: Boolean = true,
    enabled: Boolean = true
) {
    // One interaction source is shared by `clickable` and the press state, so the press effect
    // reacts to the same touches that fire `onClick`.
    val interaction = remember { MutableInteractionSource() }
    val press = rememberTronPressState(interaction)
    // Primary uses `fillColor` behind a `TronDeepSpace` label; secondary uses `TronSurfaceVariant`
    // behind an `accentColor` label.
    val fill = if (primary) fillColor else TronSurfaceVariant
    val label = if (primary) TronDeepSpace else accentColor
    // Disabled dims the label and icon to 40% alpha; the plate is swapped separately below.
    val alpha = if (enabled) 1f else 0.4f
    // Enabled rails get the radiant plate with a 10dp chamfer, all accents in `accentColor`, and
    // no breath or scan states passed.
    val plate = if (enabled) {
        Modifier.tronRadiantPlate(
            radius = 10.dp,
            backgroundColor = fill,
            baseBorderColor = accentColor,
            highlightBorderColor = accentColor,
            sweepColor = accentColor
        )
    } else {
        // Disabled rails drop the plate for a flat fill at 26% alpha, clipped to the same 10dp cut
        // corner so the outline matches the enabled shape.
        Modifier.background(fill.copy(alpha = 0.26f), TronCutShape(10.dp))
    }
    // Padding comes last, so the plate, click target and press effect all cover the padded area.
    // `indication = null` leaves `tronEnergyPress` as the only visual press feedback, and the 48dp
    // minimum height keeps the touch target size.
    Row(
        modifier = modifier
            .heightIn(min = 48.dp)
            .then(plate)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .tronEnergyPress(press)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // With no icon, neither the icon nor its 8dp spacer is added, so the label centres on its
        // own.
        if (icon != null) {
            TronIcon(
                imageVector = icon,
                contentDescription = null,
                tint = label.copy(alpha = alpha),
                size = 16.dp
            )
            Spacer(Modifier.width(8.dp))
        }
        // The label takes the same dimmed colour as the icon and uses the HUD label style.
        Text(
            text = text,
            color = label.copy(alpha = alpha),
            style = TronType.hudLabel,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Tron console modal title — instrument range header. Optional upper-cased HUD [kicker]
 * caption over a title in the HUD label style at [titleSize].
 */
@Composable
fun TronConsoleModalTitle(
    text: String,
    modifier: Modifier = Modifier,
    kicker: String? = null,
    kickerColor: Color = TronGoldBright,
    titleColor: Color = TronText,
    titleSize: TextUnit = AppTokens.Type.titleMd
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        // A null or blank kicker skips both the caption and its 4dp spacer, leaving only the
        // title.
        if (!kicker.isNullOrBlank()) {
            // Upper-cased here, so callers may pass any case.
            Text(
                text = kicker.uppercase(),
                color = kickerColor,
                style = TronType.hudCaption
            )
            Spacer(Modifier.height(4.dp))
        }
        // The HUD label style is resized to `titleSize`, with line height at 1.25×; for the
        // dialog's 17sp that is 21.25sp before any `fluid()` scaling.
        Text(
            text = text,
            color = titleColor,
            style = TronType.hudLabel.copy(fontSize = titleSize, lineHeight = titleSize * 1.25f)
        )
    }
}
