/*
 * Shared Compose building blocks: a haptic-feedback helper, a full-width gradient call-to-action
 * button and small rounded status pills. The button calls the haptic helper before running its own
 * click handler. The pills take their fill and text colours from fixed light pill tokens, and
 * AppPill picks that colour pair from a PillTone. The composable under @Preview puts them together
 * as a sample and is not part of the public API.
 */
package com.example.ui.components

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.BrushAurora
import com.example.ui.theme.BrushAuroraDark
import com.example.ui.theme.PillDangerLight
import com.example.ui.theme.PillDangerTextLight
import com.example.ui.theme.PillInfoLight
import com.example.ui.theme.PillInfoTextLight
import com.example.ui.theme.PillNeutralLight
import com.example.ui.theme.PillSuccessLight
import com.example.ui.theme.PillSuccessTextLight
import com.example.ui.theme.PillWarningLight
import com.example.ui.theme.PillWarningTextLight
import com.example.util.SafeLog

/**
 * Returns a function that plays a HapticKind on the current view, so callers can fire feedback
 * from plain click lambdas without touching the View API.
 */
@Composable
fun rememberHaptics(): (HapticKind) -> Unit {
    val view = LocalView.current
    // Keyed on the view, so the same lambda instance is handed back on every recomposition until
    // the hosting view changes, which keeps it usable as a stable remember key downstream.
    return remember<(HapticKind) -> Unit>(view) {
        { kind: HapticKind ->
            try {
                // The CONFIRM branch runs only on API 30 and above; on older devices Success and
                // Light both map to VIRTUAL_KEY and cannot be told apart.
                if (Build.VERSION.SDK_INT >= 30) {
                    when (kind) {
                        HapticKind.Light -> view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        HapticKind.Medium -> view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        HapticKind.Strong -> view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        HapticKind.Success -> view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
                    }
                } else {
                    // CONFIRM is not available here, so fall back to the closest older constants
                    val feedback = when (kind) {
                        HapticKind.Light, HapticKind.Success -> HapticFeedbackConstants.VIRTUAL_KEY
                        HapticKind.Medium -> HapticFeedbackConstants.KEYBOARD_TAP
                        HapticKind.Strong -> HapticFeedbackConstants.LONG_PRESS
                    }
                    view.performHapticFeedback(feedback)
                }
            } catch (e: Exception) {
                // Any exception from performHapticFeedback is caught and logged here, so a caller
                // never sees haptics fail and the click action that follows still runs.
                SafeLog.w("PremiumComponents", "Something in this part did not work", e)
            }
        }
    }
}

/**
 * Full-width pill button with a gradient fill; the row height comes from AppTokens.Button.height,
 * and the optional icon is always tinted white to match the label.
 */
@Composable
fun GradientPrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    height: Int = 52
) {
    val haptic = rememberHaptics()
    // The dark aurora brush is used whenever the theme's primary differs from this one fixed
    // colour value, so any custom primary also selects BrushAuroraDark.
    val dark = MaterialTheme.colorScheme.primary != Color(0xFF0071E3)
    val baseBrush = if (dark) BrushAuroraDark else BrushAurora
    // A disabled button gets a two-stop gradient of the same surfaceVariant colour, which draws as
    // a flat fill while keeping the brush type the same for background().
    val brush = if (enabled) baseBrush else Brush.horizontalGradient(listOf(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.surfaceVariant))

    // Rebuilt only when haptic or onClick changes; the Medium tap fires before onClick, so the
    // feedback is felt even if onClick navigates away or throws.
    val onClickPressed = remember(haptic, onClick) {
        {
            haptic(HapticKind.Medium)
            onClick()
        }
    }

    // Modifier order matters: clip comes before background and clickable so both the fill and the
    // ripple follow the pill shape, and padding comes last so it only insets the content while the
    // whole pill stays tappable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(AppTokens.Button.height)
            .clip(AppShape.buttonPill)
            .background(brush)
            .clickable(enabled = enabled, onClick = onClickPressed)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon and its 10dp gap are added together, so a button without an icon has its
            // label centred with no leading space.
            if (icon != null) {
                TronIcon(icon, contentDescription = null, modifier = Modifier.size(AppTokens.Icon.md), tint = Color.White)
                Spacer(Modifier.width(10.dp))
            }
            Text(
                text = label,
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * Info-coloured pill with a default caption; callers can replace the text but not the colours.
 */
@Composable
fun ComingSoonPill(text: String = "Coming soon", modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(AppShape.pill)
            .background(PillInfoLight)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = PillInfoTextLight,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold)
        )
    }
}

/**
 * Success-coloured pill with a small check icon ahead of the label; the icon and text share
 * PillSuccessTextLight.
 */
@Composable
fun ActivePill(modifier: Modifier = Modifier, text: String = "Active") {
    Box(
        modifier = modifier
            .clip(AppShape.pill)
            .background(PillSuccessLight)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TronIcon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(AppTokens.Icon.xs),
                tint = PillSuccessTextLight
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = text,
                color = PillSuccessTextLight,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * General status pill whose colours come entirely from tone, with an optional leading icon tinted
 * the same as the text.
 */
@Composable
fun AppPill(
    label: String,
    tone: PillTone,
    vector: ImageVector? = null,
    modifier: Modifier = Modifier
) {
    // Each tone maps to a background and foreground pair; only Neutral takes its text colour from
    // the theme (onSurfaceVariant), while the other tones use fixed light tokens.
    val (bg, fg) = when (tone) {
        PillTone.Neutral -> PillNeutralLight to MaterialTheme.colorScheme.onSurfaceVariant
        PillTone.Success -> PillSuccessLight to PillSuccessTextLight
        PillTone.Warning -> PillWarningLight to PillWarningTextLight
        PillTone.Danger -> PillDangerLight to PillDangerTextLight
        PillTone.Info -> PillInfoLight to PillInfoTextLight
    }
    Box(
        modifier = modifier
            .clip(AppShape.pill)
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // As in the button, the 4dp spacer is added only with an icon, so icon-less pills have
            // no leading gap.
            if (vector != null) {
                TronIcon(
                    imageVector = vector,
                    contentDescription = null,
                    modifier = Modifier.size(AppTokens.Icon.xs),
                    tint = fg
                )
                Spacer(Modifier.width(4.dp))
            }
            // maxLines = 1 keeps the pill to a single row, so a long label is cut off instead of
            // making the pill taller.
            Text(
                text = label,
                color = fg,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
            )
        }
    }
}

/**
 * Design-time sample showing the pill tones, an enabled and a disabled button, and the two fixed
 * pills in one column.
 */
@Composable
@Preview
private fun PremiumComponentsPreview() {
    MaterialTheme {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AppPill("Files are encrypted", PillTone.Info, Icons.Outlined.Lock)
                AppPill("Backup created", PillTone.Success, Icons.Outlined.CheckCircle)
                AppPill("No backups yet", PillTone.Neutral, Icons.Outlined.Info)
            }
            
            GradientPrimaryButton(label = "Export data", onClick = {}, icon = Icons.Outlined.Send)
            Spacer(Modifier.height(8.dp))
            // Shows the flat surfaceVariant fill; its onClick never runs because clickable is
            // disabled.
            GradientPrimaryButton(label = "Disabled", onClick = {}, enabled = false, icon = Icons.Outlined.Lock)

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ComingSoonPill()
                ActivePill()
            }
        }
    }
}
