/*
 * Draws the themed notification-console surfaces: a chamfered frame modifier, a caption header, an
 * alert dialog, menu and sheet wrappers, a pill plate and two snackbar variants. Most entry points
 * check WhoCallerThemeStyle.isTron() and add the Tron styling only then; the dialog falls back to
 * stock AlertDialog and the frame returns its receiver unchanged, while the snackbars always draw
 * their plate. The dialog, pill plate and snackbars each remember a radiance state and feed its
 * breath and scan values into tronRadiantPlate, and each puts a TronConsoleHeader caption above
 * its content.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.AppTokens
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronSurface
import com.example.ui.theme.TronTextSecondary
import kotlin.math.min

/** Default caption shown in the title row of Tron console dialogs and snackbars. */
internal const val CONSOLE_NOTIFICATION_CAPTION: String = "Notifications"

/**
 * Type token for console notification captions; the font size defaults to [AppTokens.Type.micro].
 */
@Composable
fun consoleNotificationCaptionStyle(
    fontSize: TextUnit = AppTokens.Type.micro,
): TextStyle = TronType.hudCaption.copy(fontSize = fontSize)

/**
 * Line style for console notification rows: [TronType.meta] in the Tron theme, the Material
 * `labelLarge` style otherwise.
 */
@Composable
fun consoleNotificationLineStyle(): TextStyle =
    if (WhoCallerThemeStyle.isTron()) TronType.meta else MaterialTheme.typography.labelLarge

/**
 * Builds a closed octagon by cutting `cut` pixels off each corner along both edges; for example,
 * width 100, height 40 and cut 12 give the vertices (12,0), (88,0), (100,12), (100,28), (88,40),
 * (12,40), (0,28), (0,12). The edges only stay uncrossed while cut is at most half the shorter
 * side, which the caller ensures by clamping.
 */
private fun tronConsoleCutPath(
    width: Float,
    height: Float,
    cut: Float,
): Path = Path().apply {
    // Starts on the top edge just past the top-left chamfer and walks clockwise around the shape.
    moveTo(cut, 0f)
    lineTo(width - cut, 0f)
    lineTo(width, cut)
    lineTo(width, height - cut)
    lineTo(width - cut, height)
    lineTo(cut, height)
    lineTo(0f, height - cut)
    lineTo(0f, cut)
    // Closing back to the start point draws the top-left chamfer, which no explicit lineTo covers.
    close()
}

/**
 * Shared notification-console perimeter: faceted corner chamfers + a mandatory signature execution
 * light strip along the left edge. Use on floating Tron console surfaces (sheets, menu rows). For
 * unstyled plates the caller should keep its existing shape — standard surfaces are untouched.
 */
@Composable
fun Modifier.tronConsoleFrame(
    frameColor: Color = TronGoldBright,
    energyColor: Color = TronEnergy,
): Modifier {
    // Outside the Tron theme no draw layer is added, so standard surfaces keep whatever shape and
    // border their own modifiers give them.
    if (!WhoCallerThemeStyle.isTron()) return this
    // The path, stroke and widths are built in the cache block and reused by every draw; they are
    // rebuilt only when the cache is invalidated, such as when the layout size changes.
    return this.drawWithCache {
        // Clamp the cut so tiny surfaces still render a valid octagon.
        val cut = 12.dp.toPx().coerceIn(0f, min(size.width, size.height) / 2f)
        // At density 2, 12dp is 24px, so a 100×30px surface gets its cut clamped to 15px and the
        // left and right edges shrink to single points.
        val outline = tronConsoleCutPath(size.width, size.height, cut)
        // The chamfer joins have a 135° interior angle, so their miter ratio (about 1.08) stays
        // far below the limit of 4 and the corners render sharp rather than beveled.
        val stroke = Stroke(width = 1.dp.toPx(), miter = 4f, join = StrokeJoin.Miter)
        val stripInset = 2.5.dp.toPx()
        // The glow is 3.5 × 2.5dp = 8.75dp wide and centred 2.5dp in from the edge, so about 1.9dp
        // of it lies left of the layout bounds.
        val stripGlowWidth = stripInset * 3.5f
        val stripCoreWidth = stripInset
        // Drawing behind the content lets child rows paint over the frame and strip.
        onDrawBehind {
            // The outline is stroked at 55% of the frame colour's alpha, centred on the path, so
            // half of the 1dp line falls outside the bounds.
            drawPath(outline, frameColor.copy(alpha = 0.55f), style = stroke)
            // Left-edge execution light — the signature console cue (never optional).
            drawLine(
                color = energyColor.copy(alpha = 0.28f),
                start = Offset(stripInset, cut),
                end = Offset(stripInset, size.height - cut),
                strokeWidth = stripGlowWidth,
                cap = StrokeCap.Round,
            )
            // The opaque core is drawn after the wide translucent glow so it sits on top of it.
            // Both lines run from cut to height − cut, the straight part of the left edge between
            // the chamfers, and their round caps extend each end by half the stroke width.
            drawLine(
                color = energyColor.copy(alpha = 0.85f),
                start = Offset(stripInset, cut),
                end = Offset(stripInset, size.height - cut),
                strokeWidth = stripCoreWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Caption row shared by the dialog, pill plate and snackbars: an 18×2dp energy-coloured bar, an
 * 8dp gap, then the title in the secondary text colour. Every caller passes only the title, so
 * fontSize stays at its micro default.
 */
@Composable
private fun TronConsoleHeader(title: String, modifier: Modifier = Modifier, fontSize: TextUnit = AppTokens.Type.micro) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bar has no content of its own; drawRect fills the box's full 18×2dp size with
        // TronEnergy.
        Box(
            modifier = Modifier
                .width(18.dp)
                .height(2.dp)
                .drawWithCache { onDrawBehind { drawRect(TronEnergy) } },
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            color = TronTextSecondary,
            style = consoleNotificationCaptionStyle(fontSize),
        )
    }
}

/**
 * Tron replacement for [AlertDialog] call sites: same slot API, drawn as a radiant console plate
 * under a console caption. Falls through to stock [AlertDialog] for every other theme.
 *
 * Migration: swap `AlertDialog(` → `TronConsoleAlertDialog(` at a call site; slots are identical.
 */
@Composable
fun TronConsoleAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: @Composable (() -> Unit)? = null,
    icon: @Composable (() -> Unit)? = null,
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
    shape: Shape? = null,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainerHigh,
    iconContentColor: Color = MaterialTheme.colorScheme.primary,
    titleContentColor: Color = MaterialTheme.colorScheme.onSurface,
    textContentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    tonalElevation: Dp = AlertDialogDefaults.TonalElevation,
    properties: DialogProperties = DialogProperties(),
    headerTitle: String = CONSOLE_NOTIFICATION_CAPTION,
    /** The console header label, for callers that name it so; it wins over [headerTitle]. */
    consoleLabel: String? = null,
) {
    val headerTitle = consoleLabel ?: headerTitle
    // When decorFitsSystemWindows is false the dialog window extends behind the system bars,
    // so the dialog content keeps clear of them itself.
    val fitSystemBars = properties.decorFitsSystemWindows
    // In the non-Tron branch the caller's arguments go straight to AlertDialog. The only changes
    // are that a null shape becomes the Material default and keepClearOfSystemBars is added when
    // the window is not fitted to the system bars.
    if (!WhoCallerThemeStyle.isTron()) {
        val windowModifier =
            if (fitSystemBars) modifier else modifier.keepClearOfSystemBars()
        AlertDialog(
            onDismissRequest = onDismissRequest,
            confirmButton = confirmButton,
            modifier = windowModifier,
            dismissButton = dismissButton,
            icon = icon,
            title = title,
            text = text,
            shape = shape ?: AlertDialogDefaults.shape,
            containerColor = containerColor,
            iconContentColor = iconContentColor,
            titleContentColor = titleContentColor,
            textContentColor = textContentColor,
            tonalElevation = tonalElevation,
            properties = properties,
        )
        // Returning here keeps the Tron Dialog below from also being composed for non-Tron themes.
        return
    }
    // Keep the caller's window flags; only the platform default width is turned off so the
    // card can size itself.
    val windowProperties = DialogProperties(
        dismissOnBackPress = properties.dismissOnBackPress,
        dismissOnClickOutside = properties.dismissOnClickOutside,
        securePolicy = properties.securePolicy,
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = properties.decorFitsSystemWindows,
    )
    // The Tron path builds its own card inside a bare Dialog, so the slot order, spacing and
    // colours below stand in for what AlertDialog would supply.
    Dialog(onDismissRequest = onDismissRequest, properties = windowProperties) {
        // Created inside the dialog content, so the radiance state is remembered only while the
        // dialog is showing.
        val radiance = rememberTronRadianceState(enabled = true)
        val cardModifier = modifier
            .fillMaxWidth()
            .widthIn(min = 280.dp, max = 560.dp)
        // BoxWithConstraints exposes maxHeight for the card below; because the padding is part of
        // this modifier, that height is what remains after the 24dp top and bottom insets and any
        // system-bar clearance.
        BoxWithConstraints(
            modifier = cardModifier
                .then(if (!fitSystemBars) Modifier.keepClearOfSystemBars() else Modifier)
                .padding(horizontal = 20.dp, vertical = 24.dp),
        ) {
            // A caller's shape only clips the plate; when shape is null, no clip is applied and
            // the plate draws its own 16dp corners.
            val contentShape = shape
            // Order matters here. The plate is drawn around the capped, full-width card, the 20dp
            // padding sits inside the plate, and verticalScroll comes last, so only the inner
            // content scrolls while the plate and its padding stay fixed.
            val radianceModifier = Modifier
                .fillMaxWidth()
                .heightIn(max = maxHeight) // never exceed the available dialog height
                .then(if (contentShape != null) Modifier.clip(contentShape) else Modifier)
                .tronRadiantPlate(
                    breath = radiance.breath,
                    scan = radiance.scan,
                    inset = 16.dp,
                    fill = containerColor,
                    accent = TronGold,
                    edge = TronGoldBright,
                    energies = TronRadiance.ambient,
                )
                .padding(20.dp)
                .verticalScroll(rememberScrollState())
            // heightIn (not height): the card sizes to its content but still scrolls when capped.
            Column(modifier = radianceModifier) {
                // The caption is always shown first, even when the caller passes no title slot.
                TronConsoleHeader(headerTitle)
                // Each optional slot brings its own leading spacer, so a missing slot leaves no
                // gap; with every slot present the gaps run 12, 12, 10 and 16dp.
                if (icon != null) {
                    Spacer(Modifier.heightIn(min = 12.dp))
                    // Providing LocalContentColor lets an Icon or Text in the slot with no
                    // explicit colour pick up the colour passed for that slot.
                    CompositionLocalProvider(LocalContentColor provides iconContentColor) {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { icon() }
                    }
                }
                if (title != null) {
                    Spacer(Modifier.heightIn(min = 12.dp))
                    CompositionLocalProvider(LocalContentColor provides titleContentColor) {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { title() }
                    }
                }
                // Unlike the centred icon and title, body text is aligned to the top start so
                // longer paragraphs read left-aligned.
                if (text != null) {
                    Spacer(Modifier.heightIn(min = 10.dp))
                    CompositionLocalProvider(LocalContentColor provides textContentColor) {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { text() }
                    }
                }
                Spacer(Modifier.heightIn(min = 16.dp))
                // Arrangement.End places the dismiss button before the confirm button, so confirm
                // always ends up on the right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 8dp gap is added only after a dismiss button, so a lone confirm button
                    // sits flush right.
                    dismissButton?.let {
                        it()
                        Spacer(Modifier.width(8.dp))
                    }
                    confirmButton()
                }
            }
        }
    }
}

/**
 * Tron console menu panel for dropdowns/context menus: wraps [content] (DropdownMenuItem rows)
 * in a full-width column with the [tronConsoleFrame] treatment — faceted corners (12dp), 1dp gold
 * edge rule, and the signature execution light along the left edge.
 */
@Composable
fun TronConsoleMenuContent(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Applying fillMaxWidth before the frame makes the chamfered outline and left strip span the
    // full width of the menu; outside Tron this is a plain full-width column.
    Column(modifier = modifier.fillMaxWidth().tronConsoleFrame()) {
        content()
    }
}

/**
 * Tron console sheet wrapper: pass the existing bottom-sheet [content] (header,
 * tabs, rules). Same shared console surface vocabulary as [TronConsoleMenuContent].
 */
@Composable
fun TronConsoleSheetContent(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Same construction as the menu wrapper, so sheets and menus share one outline and strip
    // treatment.
    Column(modifier = modifier.fillMaxWidth().tronConsoleFrame()) {
        content()
    }
}

/**
 * Tron console **pill surface**: a themed plate carrying a row of console pills under an optional
 * header. Non-Tron themes get the same column without the plate.
 */
@Composable
fun TronConsolePillSurface(
    pills: List<TronConsolePill>,
    modifier: Modifier = Modifier,
    headerTitle: String? = null,
) {
    // Theme is read once and reused for both the radiance state and the plate choice.
    val tron = WhoCallerThemeStyle.isTron()
    // The radiance state is remembered in every theme, with tron passed as enabled, so the
    // composition keeps the same structure when the theme flips.
    val radiance = rememberTronRadianceState(enabled = tron)
    // Unlike the dialog and snackbars, this plate uses a 55%-alpha TronSurface fill and explicitly
    // turns off the asymmetric and corner-only options.
    val plate = if (tron) {
        Modifier.tronRadiantPlate(
            breath = radiance.breath,
            scan = radiance.scan,
            inset = 12.dp,
            fill = TronSurface.copy(alpha = 0.55f),
            accent = TronGold,
            edge = TronGoldBright,
            energies = TronRadiance.ambient,
        )
    } else {
        Modifier
    }
    // Padding follows the plate, so the 12dp inset falls inside the drawn plate; spacedBy puts 8dp
    // between the header and the pill row.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(plate)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null, empty or whitespace-only title drops the header entirely, leaving the pill row
        // as the only child.
        if (!headerTitle.isNullOrBlank()) {
            TronConsoleHeader(headerTitle)
        }
        TronConsolePillRow(pills)
    }
}

/**
 * Tron console **snackbar**: a radiant console plate with the console notification caption above
 * the message, for snackbar host `snackbar` params.
 */
@Composable
fun TronConsoleSnackbar(
    text: String,
    modifier: Modifier = Modifier,
    headerTitle: String = CONSOLE_NOTIFICATION_CAPTION,
) {
    // This overload never checks the theme, so it draws the radiant plate whatever style is
    // active.
    val radiance = rememberTronRadianceState(enabled = true)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .tronRadiantPlate(
                breath = radiance.breath,
                scan = radiance.scan,
                inset = 12.dp,
                fill = androidx.compose.material3.MaterialTheme.colorScheme.inverseSurface,
                accent = TronGold,
                edge = TronGoldBright,
                energies = TronRadiance.ambient,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // Caption, a gap of at least 6dp, then the message in the body type with the secondary
        // text colour.
        TronConsoleHeader(headerTitle)
        Spacer(Modifier.heightIn(min = 6.dp))
        Text(text = text, color = TronTextSecondary, style = TronType.body)
    }
}

/**
 * Consume-slot overload: same plate at a call site that hands a full [SnackbarData]
 * (action toast). 48dp minimum action target; HUD-styled action label.
 */
@Composable
fun TronConsoleSnackbar(
    data: SnackbarData,
    modifier: Modifier = Modifier,
    headerTitle: String = CONSOLE_NOTIFICATION_CAPTION,
) {
    // Builds the same plate as the text-only overload: inverseSurface fill, 12dp corners and the
    // same padding.
    val radiance = rememberTronRadianceState(enabled = true)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .tronRadiantPlate(
                breath = radiance.breath,
                scan = radiance.scan,
                inset = 12.dp,
                fill = androidx.compose.material3.MaterialTheme.colorScheme.inverseSurface,
                accent = TronGold,
                edge = TronGoldBright,
                energies = TronRadiance.ambient,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        TronConsoleHeader(headerTitle)
        Spacer(Modifier.heightIn(min = 6.dp))
        // The message comes from the snackbar's visuals, so whatever showSnackbar supplied appears
        // here.
        Text(text = data.visuals.message, color = TronTextSecondary, style = TronType.body)
        val actionLabel = data.visuals.actionLabel
        // The action button appears only for a non-null, non-blank label; a label of only spaces
        // shows no button.
        if (!actionLabel.isNullOrBlank()) {
            Spacer(Modifier.heightIn(min = 8.dp))
            // performAction completes the pending showSnackbar call with an action-performed
            // result; the 48dp minimum height keeps the touch target at the usual accessible size.
            TextButton(
                onClick = { data.performAction() },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                // Kotlin's uppercase() is locale-independent, so the label is capitalised the same
                // way on every device locale.
                Text(
                    text = actionLabel.uppercase(),
                    color = TronGoldBright,
                    style = TronType.hudLabel,
                )
            }
        }
    }
}
