/*
 * Renders a tappable "Gpay" pill whose look comes from one of two theme branches, picked once per
 * composition by the tron flag. Both branches fill the same shape, container, border, content and
 * icon colors, which then feed a single Surface. The tap handler is memoized so the launch always
 * uses the current contact and callbacks.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronRed
import com.example.util.GPayLaunchOutcome
import com.example.util.GPayLauncher
import com.example.util.GPayPayScreenState

/** Stable test tag of the pill. */
const val GPAY_PILL_TAG = "gpay_pill_button"

/** The single user-facing word shown on the pill. */
const val GPAY_PILL_WORD = "Gpay"

/**
 * "Gpay" pill action: tap → haptic → [GPayLauncher.launchDetailed] for the
 * given contact, then the launch outcome goes to [onResult] and, when set, the
 * pay-screen state goes to [onPayScreenState]. Built from a plain [Surface]
 * plus [clickable] so the whole pill carries the stable [GPAY_PILL_TAG].
 *
 * Renders one static word only, on a single line without wrapping.
 */
@Composable
fun GPayPill(
    phone: String,
    displayName: String,
    onResult: (GPayLaunchOutcome) -> Unit = {},
    onPayScreenState: ((GPayPayScreenState) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val tron = WhoCallerThemeStyle.isTron()

    // Declared without initializers, so each branch below must assign all five exactly once before
    // the Surface reads them.
    val shape: Shape
    val container: Color
    val border: BorderStroke
    val content: Color
    val iconTint: Color
    // In Tron style, the cut-corner shape, the transparent container and the unselected chip
    // border and content colors are used, and the icon shares the text color.
    if (tron) {
        shape = TronCutShape(8.dp)
        container = Color.Transparent
        border = WhoCallerThemeStyle.filterChipBorder(selected = false)
        content = WhoCallerThemeStyle.filterChipContent(selected = false)
        iconTint = WhoCallerThemeStyle.filterChipContent(selected = false)
    } else {
        // In the default style, the container is primaryContainer at 55% alpha with a 0.6dp
        // primary border at 45% alpha.
        shape = AppShape.pill
        container = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)
        border = BorderStroke(0.6.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.45f))
        content = MaterialTheme.colorScheme.onPrimaryContainer
        iconTint = MaterialTheme.colorScheme.primary
    }

    // Keyed on all six captured values, so the closure is rebuilt whenever the phone, name or a
    // callback changes. A caller that passes a fresh lambda on every recomposition therefore
    // rebuilds it every time.
    val onTap: () -> Unit = remember(haptics, context, phone, displayName, onResult, onPayScreenState) {
        {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // launchDetailed is called directly inside a plain lambda, so it returns before either
            // callback runs.
            val result = GPayLauncher.launchDetailed(context, phone, displayName)
            onResult(result.outcome)
            // When no pay-screen callback is given, the state is dropped, while onResult always
            // receives the outcome.
            onPayScreenState?.invoke(result.payScreenState)
        }
    }

    // The caller's modifier comes first, then a 48dp minimum height, the test tag, the optional
    // Tron plate, and clickable last.
    Surface(
        modifier = modifier
            .heightIn(min = 48.dp)
            .testTag(GPAY_PILL_TAG)
            .then(
                if (tron) {
                    // The 8dp value matches the TronCutShape size, and with the breath and sweep off the
                    // plate static.
                    Modifier.tronRadiantPlate(
                        8.dp,
                        WhoCallerThemeStyle.filterChipContainer(selected = false),
                        TronGold,
                        Color.Transparent,
                        TronRed,
                        ambientEnabled = false,
                        scanSweepEnabled = false,
                    )
                } else {
                    // An empty Modifier makes then() a no-op outside Tron style.
                    Modifier
                },
            )
            .clickable(onClick = onTap),
        shape = shape,
        color = container,
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The visible label is only the short word, so the icon's content description carries
            // the spoken meaning.
            TronIcon(
                imageVector = Icons.Default.AccountBalanceWallet,
                contentDescription = "Pay with Google Pay",
                tint = iconTint,
                size = 16.dp,
            )
            Spacer(Modifier.width(6.dp))
            // If the pill is narrow, softWrap off with Visible overflow lets the word draw past
            // its bounds instead of wrapping or being cut.
            Text(
                text = GPAY_PILL_WORD,
                fontSize = AppTokens.Type.labelMd,
                fontWeight = FontWeight.Bold,
                color = content,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Visible,
            )
        }
    }
}
