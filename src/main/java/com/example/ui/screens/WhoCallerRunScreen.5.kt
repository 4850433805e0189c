/*
 * Builds a location-services prompt from small composables, plus a run-summary dialog. Each prompt
 * piece receives the same gpsDisabled flag, which picks Tron-styled or Material-styled rendering.
 * The settings button and the dismiss button each set a shared MutableState<Boolean> to false.
 * RunSummaryDialog gathers the context, the theme flag and a body modifier, then hands them to the
 * slots of TronConsoleAlertDialog.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsOff
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronConsoleAlertDialog
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronAmberBright
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle

// Maximum height of the scrollable summary body outside the Tron theme.
private val BODY_SCROLL_CEILING = 420.dp

/**
 * When gpsDisabled is true, the icon uses TronAmberBright and the label is glowing neon text. When
 * it is false, the icon uses a fixed literal colour and the label is a plain bold Text.
 */
@Composable fun gpsStatusRow(gpsDisabled: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TronIcon(
            Icons.Default.GpsOff,
            null,
            tint = if (gpsDisabled) TronAmberBright else Color(0xFFF59E0B)
        )
        Spacer(Modifier.width(8.dp))
        if (gpsDisabled) {
            TronNeonText(
                text = "Turn On Location Services",
                color = TronGold,
                glow = TronGoldBright,
                style = TronType.displayName.copy(fontSize = 16.sp),
                glowRadius = 10.dp
            )
        } else {
            Text("Turn On Location Services", fontWeight = FontWeight.Bold)
        }
    }
}
/**
 * Only the text style depends on gpsDisabled; the message wording is the same in both cases.
 */
@Composable fun gpsDisabledMessage(gpsDisabled: Boolean) {
    Text(
        text = "GPS Location services are currently disabled on your phone. Please turn them on in device settings to detect your outdoor running route.",
        style = if (gpsDisabled) TronType.body.copy(fontSize = 13.sp) else MaterialTheme.typography.bodyMedium
    )
}
/**
 * Clicking delegates to openLocationSettings, so closing the prompt and launching settings always
 * happen together. The flag also picks a cut shape or a pill shape, and upper-case or title-case
 * wording.
 */
@Composable fun locationSettingsButton(context: Context, gpsDisabled: Boolean, showGpsPromptState: MutableState<Boolean>) {
    Button(
        onClick = { openLocationSettings(context, showGpsPromptState) },
        shape = if (gpsDisabled) TronCutShape(10.dp) else AppShape.pill
    ) {
        Text(
            text = if (gpsDisabled) "OPEN LOCATION SETTINGS" else "Open Location Settings",
            style = if (gpsDisabled) TronType.hudLabel.copy(fontSize = 13.sp) else MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
            maxLines = 1
        )
    }
}
private fun openLocationSettings(context: Context, state: MutableState<Boolean>) {
    // The state is cleared before startActivity, so the prompt is already marked closed even if
    // launching the settings screen throws.
    state.value = false
    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
    // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a Context that is
    // not an Activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
}
/**
 * Only clears the shared state and launches nothing. In the Tron theme the text is TronGold at 60%
 * alpha. Otherwise Color.Unspecified lets Text resolve its colour from the style or the
 * surrounding content, while the TronType hudLabel style applies in both themes.
 */
@Composable fun dismissGpsPrompt(showGpsPromptState: MutableState<Boolean>) {
    TextButton({ showGpsPromptState.value = false }) {
        Text(
            text = "DISMISS",
            color = if (WhoCallerThemeStyle.isTron()) TronGold.copy(alpha = 0.6f) else Color.Unspecified,
            style = TronType.hudLabel.copy(
                fontSize = 12.sp,
                letterSpacing = 1.5.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

/**
 * By default the body is runSummaryText(snapshot, gpsDisabled). Callers may pass other content,
 * which is wrapped by bodyModifier inside runSummaryBody.
 */
@Composable fun RunSummaryDialog(snapshot: CompletedRunSnapshot, gpsDisabled: Boolean, onDismiss: () -> Unit, content: @Composable () -> Unit = { runSummaryText(snapshot, gpsDisabled) }) {
    val context = LocalContext.current
    val isTron = WhoCallerThemeStyle.isTron()
    val scrollState = rememberScrollState()
    // In the Tron theme the body gets no size limit. Otherwise it is capped at BODY_SCROLL_CEILING
    // (420.dp) and scrolls once it is taller, for example a 600.dp body shows 420.dp and scrolls
    // the remaining 180.dp.
    val bodyModifier = if (isTron) {
        Modifier
    } else {
        Modifier
            .heightIn(max = BODY_SCROLL_CEILING)
            .verticalScroll(scrollState)
    }

    // The subtitle is always "RUN SUMMARY". The confirm button, the dismiss button and the
    // dialog's own dismissal all receive the same onDismiss.
    TronConsoleAlertDialog(
        onDismiss = onDismiss,
        confirmButton = { runSummaryActions(context, snapshot, isTron, onDismiss) },
        dismissButton = { runSummaryDismissButton(onDismiss) },
        title = { runSummaryTitle(isTron) },
        text = { runSummaryBody(bodyModifier, isTron, content, snapshot) },
        subtitleOverride = "RUN SUMMARY"
    )
}
