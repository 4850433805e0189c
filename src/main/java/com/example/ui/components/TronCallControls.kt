/*
 * Draws a wrapping group of call-control buttons, showing each one only when the caller passes its
 * click callback. `callControlPalette` builds one set of colours per composition, taken from
 * either the TRON console colours or the Material colour scheme. `TronCallControlCluster` hands
 * that palette, plus a per-button look, to `TronCallControlButton`. The palette's `isConsole` flag
 * then decides whether a button is a chamfered console surface with a press effect and glow, or a
 * plain outlined circle with the theme ripple. The active flags only change which look a button
 * gets, and the cluster holds no state of its own.
 */
package com.example.ui.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.BusinessTeal
import com.example.ui.theme.GreenLight
import com.example.ui.theme.TronCyan
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronHotWhite
import com.example.ui.theme.TronRed
import com.example.ui.theme.TronSurfaceVariant

/**
 * Outer size of every control in both styles; the Box is also the touch target, so taps register
 * anywhere in this 56dp square.
 */
private val CALL_CONTROL_SIZE = 56.dp
// Console (TRON) glyphs are drawn larger than the stock round-button glyphs.
private val CALL_CONTROL_ICON_SIZE = 23.dp
/**
 * 23dp divided by 0.80 gives 28.75dp, so console glyphs are a quarter larger than stock ones.
 */
private val CALL_CONTROL_CONSOLE_ICON_SIZE = CALL_CONTROL_ICON_SIZE / 0.80f
/**
 * Used for both row and column spacing in the FlowRow, so wrapped rows sit as far apart as
 * neighbouring buttons.
 */
private val CALL_CONTROL_GAP = 10.dp
/**
 * The same value goes to `TronCutShape` for the clip and to `TronChamferSurface`, so changing it
 * here changes both together.
 */
private val CALL_CONTROL_CHAMFER = 12.dp

/** Per-control colours: resting fill, resting outline, glyph colour and glow colour. */
private data class CallControlLook(
    val fill: Color,
    val border: Color,
    val glyph: Color,
    val glow: Color,
)

/** Full palette for the call-control cluster, derived from the theme. */
private class CallControlPalette(
    val idle: CallControlLook,
    val active: CallControlLook,
    val danger: CallControlLook,
    val end: CallControlLook,
    val whatsapp: CallControlLook,
    val whatsappBusiness: CallControlLook,
    val isConsole: Boolean,
)

/**
 * Call controls follow the active palette theme: TRON uses its console
 * colours, otherwise the Material colour scheme is used.
 */
@Composable
private fun callControlPalette(): CallControlPalette {
    /**
     * In the TRON branch each look's glow matches its accent colour. The end-call look instead
     * uses a solid red fill with a hot-white glyph, which sets it apart from the outlined
     * controls.
     */
    return if (WhoCallerThemeStyle.isTron()) {
        CallControlPalette(
            idle = CallControlLook(TronSurfaceVariant, TronGold.copy(alpha = 0.55f), TronGoldBright, TronGold),
            active = CallControlLook(TronSurfaceVariant, TronCyan.copy(alpha = 0.9f), TronCyan, TronCyan),
            danger = CallControlLook(TronSurfaceVariant, TronRed.copy(alpha = 0.9f), TronRed, TronRed),
            end = CallControlLook(TronRed, TronRed, TronHotWhite, TronRed),
            whatsapp = CallControlLook(
                GreenLight.copy(alpha = 0.15f), GreenLight.copy(alpha = 0.5f), GreenLight, GreenLight,
            ),
            whatsappBusiness = CallControlLook(
                BusinessTeal.copy(alpha = 0.15f), BusinessTeal.copy(alpha = 0.5f), BusinessTeal, BusinessTeal,
            ),
            isConsole = true,
        )
    } else {
        // Every look in this branch uses `Color.Transparent` as its glow. The two WhatsApp looks
        // reuse the same fixed green and teal tints as the TRON branch rather than colours from
        // the scheme.
        val scheme = MaterialTheme.colorScheme
        CallControlPalette(
            idle = CallControlLook(scheme.primaryContainer, scheme.primary.copy(alpha = 0.5f), scheme.primary, Color.Transparent),
            active = CallControlLook(scheme.primary, scheme.primary, scheme.onPrimary, Color.Transparent),
            danger = CallControlLook(
                scheme.errorContainer, scheme.error.copy(alpha = 0.6f), scheme.error, Color.Transparent,
            ),
            end = CallControlLook(scheme.error, scheme.error, scheme.onError, Color.Transparent),
            whatsapp = CallControlLook(
                GreenLight.copy(alpha = 0.15f), GreenLight.copy(alpha = 0.5f), GreenLight, Color.Transparent,
            ),
            whatsappBusiness = CallControlLook(
                BusinessTeal.copy(alpha = 0.15f), BusinessTeal.copy(alpha = 0.5f), BusinessTeal, Color.Transparent,
            ),
            isConsole = false,
        )
    }
}

/**
 * Renders one control: `look` supplies its colours, and `palette` is read only for `isConsole`.
 * `label` becomes the icon's content description, so the button shows no visible text and the
 * label serves only for accessibility.
 */
@Composable
private fun TronCallControlButton(
    vector: ImageVector,
    label: String,
    look: CallControlLook,
    palette: CallControlPalette,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shared interaction source feeds both the press state and the ripple
    // so the control animates and rings out on the same touches.
    val interactionSource = remember { MutableInteractionSource() }
    // The press state is consumed only by `tronEnergyPress` in the console branch; stock buttons
    // create it but never read it.
    val pressState = rememberTronPressState(interactionSource)

    // Both branches apply `size` after the caller's modifier and before any drawing, so the
    // surface, border and click area all measure 56dp.
    val shapeMod = if (palette.isConsole) {
        // This shape is used only for the clip passed inside the surface modifier.
        val shape = TronCutShape(CALL_CONTROL_CHAMFER)
        // Passes the clipped, press-animated modifier into `TronChamferSurface` together with the
        // look's fill, border and glow colours, a 1dp value and a 6dp value.
        modifier
            .size(CALL_CONTROL_SIZE)
            .then(
                Modifier.clip(shape).tronEnergyPress(pressState).TronChamferSurface(
                    CALL_CONTROL_CHAMFER,
                    look.fill,
                    look.border,
                    1.dp,
                    look.glow,
                    6.dp,
                )
            )
    } else {
        // The fill and the 1dp outline both use `CircleShape`, so the stock control draws as a
        // circle inside its square bounds.
        modifier
            .size(CALL_CONTROL_SIZE)
            .background(look.fill, CircleShape)
            .border(1.dp, look.border, CircleShape)
    }

    // TRON controls have no ripple; stock ones use the theme's indication.
    val clickableMod = shapeMod.clickable(
        interactionSource = interactionSource,
        indication = if (palette.isConsole) null else LocalIndication.current,
        role = Role.Button,
        onClick = onClick,
    )
    // `clickable` is attached to the Box itself rather than the icon, so the whole sized area
    // responds and carries the Button role.
    Box(contentAlignment = Alignment.Center, modifier = clickableMod) {
        // The glyph size follows the style: 28.75dp on console controls, 23dp otherwise.
        TronIcon(
            imageVector = vector,
            contentDescription = label,
            tint = look.glyph,
            glowColor = look.glow,
            size = if (palette.isConsole) CALL_CONTROL_CONSOLE_ICON_SIZE else CALL_CONTROL_ICON_SIZE,
        )
    }
}

/**
 * Every callback defaults to null, so a caller shows a button just by supplying its handler.
 * Buttons always appear in the fixed order written below, whatever order the arguments are given
 * in. The `keypadActive`, `holdActive` and `recordActive` flags are pure inputs: clicking a button
 * does not flip them, so the caller must update them to change the look.
 */
@Composable
fun TronCallControlCluster(
    modifier: Modifier = Modifier,
    keypadActive: Boolean = false,
    holdActive: Boolean = false,
    recordActive: Boolean = false,
    onKeypad: (() -> Unit)? = null,
    onAddCall: (() -> Unit)? = null,
    onHold: (() -> Unit)? = null,
    onRecord: (() -> Unit)? = null,
    onEndCall: (() -> Unit)? = null,
    onWhatsApp: (() -> Unit)? = null,
    onWhatsAppBusiness: (() -> Unit)? = null,
    onTouchGuard: (() -> Unit)? = null,
    onCopyNumber: (() -> Unit)? = null,
) {
    // Read once here and shared by every button, so the whole cluster always uses one style.
    val palette = callControlPalette()

    // FlowRow so the buttons wrap onto as many rows as the available width needs.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CALL_CONTROL_GAP),
        verticalArrangement = Arrangement.spacedBy(CALL_CONTROL_GAP),
    ) {
        // Keypad switches between the idle and active looks according to `keypadActive`.
        if (onKeypad != null) {
            TronCallControlButton(
                vector = Icons.Default.Dialpad,
                label = stringResource(R.string.call_action_keypad),
                look = if (keypadActive) palette.active else palette.idle,
                palette = palette,
                onClick = onKeypad,
            )
        }
        // Hold works the same way as keypad, driven by `holdActive`.
        if (onHold != null) {
            TronCallControlButton(
                vector = Icons.Default.Pause,
                label = stringResource(R.string.call_action_hold),
                look = if (holdActive) palette.active else palette.idle,
                palette = palette,
                onClick = onHold,
            )
        }
        // Add call has no active state, so it always uses the idle look.
        if (onAddCall != null) {
            TronCallControlButton(
                vector = Icons.Default.PersonAdd,
                label = stringResource(R.string.call_action_add_call_short),
                look = palette.idle,
                palette = palette,
                onClick = onAddCall,
            )
        }
        // Touch guard is likewise always drawn with the idle look.
        if (onTouchGuard != null) {
            TronCallControlButton(
                vector = Icons.Default.Lock,
                label = stringResource(R.string.call_action_touch_guard_short),
                look = palette.idle,
                palette = palette,
                onClick = onTouchGuard,
            )
        }
        // Record uses the danger look rather than the active one. While `recordActive` is true it
        // therefore shows red in TRON, or the error colours in Material.
        if (onRecord != null) {
            TronCallControlButton(
                vector = Icons.Default.FiberManualRecord,
                label = stringResource(R.string.call_action_record),
                look = if (recordActive) palette.danger else palette.idle,
                palette = palette,
                onClick = onRecord,
            )
        }
        // The WhatsApp buttons always keep their own fixed looks, whatever the active flags say.
        if (onWhatsApp != null) {
            TronCallControlButton(
                vector = Icons.AutoMirrored.Filled.Message,
                label = stringResource(R.string.call_action_whatsapp),
                look = palette.whatsapp,
                palette = palette,
                onClick = onWhatsApp,
            )
        }
        if (onWhatsAppBusiness != null) {
            TronCallControlButton(
                vector = Icons.Default.BusinessCenter,
                label = stringResource(R.string.call_action_whatsapp_business),
                look = palette.whatsappBusiness,
                palette = palette,
                onClick = onWhatsAppBusiness,
            )
        }
        // Copy number is always drawn with the idle look.
        if (onCopyNumber != null) {
            TronCallControlButton(
                vector = Icons.Default.ContentCopy,
                label = stringResource(R.string.call_action_copy_number_short),
                look = palette.idle,
                palette = palette,
                onClick = onCopyNumber,
            )
        }
        // End call comes last, so when the row wraps it always lands at the end of the final row.
        if (onEndCall != null) {
            TronCallControlButton(
                vector = Icons.Default.CallEnd,
                label = stringResource(R.string.call_action_end_call),
                look = palette.end,
                palette = palette,
                onClick = onEndCall,
            )
        }
    }
}
