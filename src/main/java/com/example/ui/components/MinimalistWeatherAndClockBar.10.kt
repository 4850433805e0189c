/*
 * Builds two private pieces of the weather and clock bar: a square step button with a glowing text
 * label, and a dialog for choosing how the weather location is obtained. The dialog owns a
 * permission launcher, a coroutine scope and a remembered city query, and passes them all to
 * WeatherLocationModalContent, which draws the controls. When either location permission is
 * granted, the manual city is cleared before onPermissionGranted runs. Styling switches on
 * WhoCallerThemeStyle.isTron between a drawn radiant plate and a standard Material card.
 */
package com.example.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.WhoCallerThemeStyle
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronSurface
import com.example.util.WeatherService

/**
 * 48 dp matches the usual minimum touch target, so the control stays easy to tap even though its
 * label is small.
 */
private val TronTouchTarget = 48.dp

@Composable
private fun TronStepControl(
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier
) {
    // One interaction source feeds both the press state and clickable, so the energy-press visual
    // follows real touches; indication is null so that effect replaces the default ripple.
    val interaction = remember { MutableInteractionSource() }
    val press = rememberTronPressState(interaction)
    Box(
        modifier = modifier
            .size(TronTouchTarget)
            .tronEnergyPress(press)
            .clickable(interactionSource = interaction, indication = null) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        TronNeonText(
            text = label,
            color = tronGoldBright,
            glow = tronEnergy,
            style = TronType.hudLabel,
            glowRadius = 5.dp
        )
    }
}

@Composable
private fun WeatherLocationModal(
    onDismiss: () -> Unit,
    onPermissionGranted: () -> Unit,
    onSelectCity: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts empty and is remembered, so typed text survives recomposition while the dialog stays
    // open.
    val cityQuery = remember { mutableStateOf("") }

    // Fine and coarse location are requested together, and either grant counts as success; the ==
    // true checks treat a missing key the same as a denial.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        if (perms[android.Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            perms[android.Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            TronConsoleNotifier.notify(context, "GPS Location granted! Fetching live local weather...")
            // Runs before onPermissionGranted, so the stored manual city is already gone when the
            // caller reacts.
            WeatherService.clearManualCity(context)
            onPermissionGranted()
        } else {
            TronConsoleNotifier.notify(context, "Location permission not granted. Select city manually.")
        }
    }

    // Turning off the platform default width lets fillMaxWidth(0.92f) size the card against the
    // full window instead of the dialog's standard width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val tron = WhoCallerThemeStyle.isTron
        // In Tron mode the container is transparent and the border is null, so the radiant plate
        // modifier draws the only background and edge.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .padding(16.dp)
                .then(if (tron) Modifier.tronRadiantPlate(16.dp, tronSurface, tronGold, tronGoldBright) else Modifier),
            shape = AppShape.card,
            colors = CardDefaults.cardColors(
                containerColor = if (tron) Color.Transparent else MaterialTheme.colorScheme.surface
            ),
            border = if (tron) null else BorderStroke(0.8.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        ) {
            WeatherLocationModalContent(
                scope,
                context,
                onSelectCity,
                launcher,
                tron,
                onDismiss,
                cityQuery,
                onPermissionGranted
            )
        }
    }
}
