/*
 * The dialog asking the user to switch location back on, and its title, body and two button
 * labels as composable slot lambdas. Title and body fill the width so centred or wrapped text
 * spans the whole dialog, while the RowScope-typed labels fit button content slots.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

val locationOffTitle: @Composable () -> Unit = {
    Text(
        text = "Location is off",
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Uses onSurfaceVariant and bodyMedium, a step below the onSurface title, and keeps the default
 * start alignment.
 */
val locationOffBody: @Composable () -> Unit = {
    Text(
        text = "Your phone's location is switched off. Brightline needs it to show the weather where you are and to share where you are with the people you choose. Turn it on and we will carry on.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.fillMaxWidth()
    )
}

val turnOnLocationText: @Composable RowScope.() -> Unit = { Text("Turn on location", fontWeight = FontWeight.Bold) }

/**
 * Muted colour and labelLarge keep this dismiss label less prominent than the bold confirm label.
 */
val notNowText: @Composable RowScope.() -> Unit = {
    Text(
        "Not now",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Asks the user to turn location back on. [onEnable] runs from "Turn on location"; "Not now",
 * a tap outside and back all run [onDismiss].
 */
@Composable
fun LocationOffDialog(
    onEnable: () -> Unit,
    onDismiss: () -> Unit,
) {
    TronConsoleAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onEnable, content = turnOnLocationText) },
        dismissButton = { TextButton(onClick = onDismiss, content = notNowText) },
        title = locationOffTitle,
        text = locationOffBody,
    )
}
