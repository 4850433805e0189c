/*
 * Builds the parts of the completed-run summary dialog: a header, a body that shows the route map,
 * a row of actions, and a close button. Every part except the close button takes a tronStyle flag
 * that switches between the neon Tron look and plain Material styling. The action row either
 * exports the snapshot as an image or calls back to the caller, and reports each outcome through
 * console notifications. The parts share no state; the caller supplies the context, snapshot and
 * callbacks.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronConsoleNotifier
import com.example.ui.components.TronCutShape
import com.example.ui.components.TronIcon
import com.example.ui.components.TronNeonText
import com.example.ui.theme.AppShape
import com.example.ui.theme.TronGold
import com.example.ui.theme.TronGoldBright
import com.example.ui.theme.TronType

// Content slots of the run summary dialog.

@Composable
private fun RunSummaryDialogBody(snapshot: CompletedRunSnapshot, tronStyle: Boolean) {
    // The body is only the route map, drawn with the same snapshot and style flag.
    RunSummaryRouteMap(snapshot, tronStyle)
}

/**
 * Both buttons use the same shape rule: a cut-corner shape in Tron style and a pill otherwise.
 */
@Composable
private fun RunSummaryDialogActions(
    context: Context,
    snapshot: CompletedRunSnapshot,
    tronStyle: Boolean,
    onSaveToHealthLog: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(
            onClick = {
                if (exportRunSnapshotToGallery(context, snapshot)) {
                    TronConsoleNotifier.notify(context, "\ud83d\udcf8 Run screenshot saved to Photos Gallery!")
                } else {
                    TronConsoleNotifier.notify(context, "Failed to export image")
                }
            },
            shape = if (tronStyle) TronCutShape(10.dp) else AppShape.pill,
        ) {
            TronIcon(Icons.Default.PhotoCamera, null, Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            // Destructuring a Pair lets one branch pick both the typography and the label casing,
            // so the two always match the chosen style.
            val (style, label) = if (tronStyle) {
                TronType.hudLabel.copy(fontSize = 13.sp) to "SAVE SCREENSHOT"
            } else {
                MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold) to "Save Screenshot"
            }
            Text(label, maxLines = 1, style = style)
        }
        // The notification is shown before onSaveToHealthLog runs, so it appears whatever the
        // callback then does.
        Button(
            onClick = {
                TronConsoleNotifier.notify(context, "Run workout logged to Health History!")
                onSaveToHealthLog()
            },
            shape = if (tronStyle) TronCutShape(10.dp) else AppShape.pill,
        ) {
            val (style, label) = if (tronStyle) {
                TronType.hudLabel.copy(fontSize = 13.sp) to "SAVE TO HEALTH LOG"
            } else {
                MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold) to "Save to Health Log"
            }
            Text(label, maxLines = 1, style = style)
        }
    }
}

@Composable
private fun RunSummaryDialogCloseButton(onDismiss: () -> Unit) {
    // Dismissal is left entirely to the caller's onDismiss.
    TextButton(onClick = onDismiss) {
        Text("Close")
    }
}

@Composable
private fun RunSummaryDialogHeader(tronStyle: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // In Tron style the check icon uses TronGold; otherwise it uses a fixed color literal.
        TronIcon(
            Icons.Default.CheckCircle,
            null,
            color = if (tronStyle) TronGold else Color(0xFF10B981),
        )
        Spacer(Modifier.width(8.dp))
        // Tron style renders the title as glowing neon text at 17sp, and the plain style uses bold
        // text.
        if (tronStyle) {
            TronNeonText(
                "Run Completed!",
                color = TronGold,
                glowColor = TronGoldBright,
                style = TronType.displayName.copy(fontSize = 17.sp),
                glowRadius = 10.dp,
            )
        } else {
            Text("Run Completed!", fontWeight = FontWeight.Bold)
        }
    }
}
