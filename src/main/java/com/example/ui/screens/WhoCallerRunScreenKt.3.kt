/*
 * Builds the pieces of a dialog asking for location permission, each styled two ways by the du
 * flag: Tron theme shapes, type and neon colours when true, Material theme styles otherwise. Both
 * buttons write false to the same MutableState, and the settings button also launches this app's
 * system details page.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronType
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronRed

// Pieces of the location-permission dialog: the title row, the body text, and the
// open-settings and dismiss buttons shown when location access is missing.
@Composable
private fun DismissButton(dismissedState: MutableState<Boolean>) {
    // remember holds a single lambda across recompositions, so TextButton gets the same onClick
    // instance each time instead of a new one.
    val onDismiss = remember { { dismissedState.value = false } }
    TextButton(onClick = onDismiss) { Text("Dismiss") }
}
@Composable
private fun OpenSettingsButton(context: Context, du: Boolean, dismissedState: MutableState<Boolean>) {
    // Keyed on context, so the lambda is rebuilt only when a different Context is passed in.
    val onClick = remember(context) { { openAppSettings(context, dismissedState) } }
    // With du set, the button gets a 10.dp cut-corner shape; otherwise it gets the pill shape from
    // AppShape.
    val shape = if (du) TronCutShape(10.dp) else AppShape.pill
    Button(onClick = onClick, shape = shape) {
        val style = if (du) TronType.hudLabel.copy(fontSize = 13.sp) else MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
        Text(
            text = if (du) "OPEN SETTINGS" else "Open Settings",
            maxLines = 1,
            style = style,
        )
    }
}
// Closes the dialog and opens this app's system settings page.
private fun openAppSettings(context: Context, dismissedState: MutableState<Boolean>) {
    // The state is written before startActivity, so it changes even if launching the settings
    // screen fails.
    dismissedState.value = false
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // This builds a URI of the form package:<packageName>, which tells the details screen
        // which app to show.
        data = Uri.fromParts("package", context.packageName, null)
        // Required when starting an activity from a Context that is not an Activity.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
    }
    context.startActivity(intent)
}
@Composable
private fun PermissionBodyText(du: Boolean) {
    val style = if (du) TronType.body.copy(fontSize = 13.sp) else MaterialTheme.typography.bodyMedium
    Text(
        text = "WhoCaller Run cannot run without Location permissions. Please turn it on in Settings to track your outdoor run, start point, end point, and live trail.",
        style = style
    )
}
@Composable
private fun LocationPermissionTitleRow(du: Boolean) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null description leaves the icon out of accessibility output; the title text beside
        // it carries the meaning.
        TronIcon(
            imageVector = Icons.Default.LocationOff,
            contentDescription = null,
            tint = if (du) tronRed else MaterialTheme.colorScheme.error,
        )
        Spacer(Modifier.width(8.dp))
        // With du set, the title is drawn as gold neon text with a 10.dp glow; otherwise it is
        // plain bold text.
        if (du) TronNeonText(
            "Location Permission Required",
            color = tronGold,
            glowColor = tronGoldBright,
            style = TronType.displayName.copy(fontSize = 16.sp),
            glowRadius = 10.dp,
        ) else Text("Location Permission Required", fontWeight = FontWeight.Bold)
    }
}
