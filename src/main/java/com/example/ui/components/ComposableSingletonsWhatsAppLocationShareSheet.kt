/*
 * Each property is a fixed @Composable lambda with no parameters or captured state, built once
 * when the object is first touched and then handed out as the same instance on every use. Two
 * shapes exist: plain () -> Unit lambdas for text-field labels, and RowScope receivers for
 * row-based slots.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared @Composable lambdas (text-field labels and button contents) used by WhatsAppLocationShareSheet.
object ComposableSingletonsWhatsAppLocationShareSheetKt {

    internal val placeNameLabel: @Composable () -> Unit = { Text("Name of the place") }

    internal val latitudeLabel: @Composable () -> Unit = { Text("Latitude") }

    internal val longitudeLabel: @Composable () -> Unit = { Text("Longitude") }

    /**
     * The RowScope receiver lets this be passed where row content is expected; icon, 8 dp spacer
     * and label appear left to right in that order.
     */
    internal val chooseOnMapRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.LocationOn, null, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text("Choose on the map", fontWeight = FontWeight.SemiBold)
    }

    internal val savePlaceRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Add, null, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text("Save this place", fontWeight = FontWeight.Bold)
    }

    internal val numberLabel: @Composable () -> Unit = { Text("Number") }

    /**
     * The two send-button contents share one layout and differ only in label, so a change to icon
     * size or spacing must be made in both.
     */
    internal val sendOnWhatsAppRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Send, null, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text("Send on WhatsApp", fontWeight = FontWeight.Bold)
    }

    internal val sendOnWhatsAppBusinessRow: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Send, null, size = 18.dp)
        Spacer(Modifier.width(8.dp))
        Text("Send on WhatsApp Business", fontWeight = FontWeight.Bold)
    }
}
