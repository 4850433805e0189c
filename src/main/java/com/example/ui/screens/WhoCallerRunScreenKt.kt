/*
 * Holds fixed, parameterless Compose fragments for an outdoor run screen: a back icon, a GPS
 * label, an empty-route card, start and end run button contents, cancel and close labels, and a
 * snapshot caption. Each is a private top-level lambda, so every use reuses one instance instead
 * of building a new lambda on each composition. The receiver type decides where each one fits:
 * plain lambdas go in any composable slot, while ColumnScope and RowScope ones must be passed to
 * slots that supply that scope, such as a card body or a button row.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon

private val backIcon: @Composable () -> Unit = {
    TronIcon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back"
    )
}

/**
 * A fixed 9sp extra-bold size and small padding keep the label compact whatever the theme's
 * typography is, and the colour is a literal ARGB value, not a theme colour.
 */
private val gpsRadarLabel: @Composable () -> Unit = {
    Text(
        text = "GPS RADAR",
        fontSize = 9.sp,
        fontWeight = FontWeight.ExtraBold,
        color = Color(0xFF10B981),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * The inner Column sets its own padding and centring, so the caller's ColumnScope only places this
 * block and does not control how its children line up.
 */
private val noRouteCardContent: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null description marks the icon as decorative, so accessibility services read only the
        // texts below it.
        TronIcon(
            imageVector = Icons.Filled.Map,
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = Color.White
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = "No route yet",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(4.dp))

        // Alpha 0.86 dims this explanation against the fully white title while keeping the same
        // hue.
        Text(
            text = "Start your run and the map will draw the path you travel, so you can always see where you have been.",
            color = Color.White.copy(alpha = 0.86f),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * maxLines = 1 keeps the label from wrapping onto a second line in a narrow button, and the 22dp
 * icon with its 8dp gap sets the row's spacing.
 */
private val startRunButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    TronIcon(
        imageVector = Icons.Filled.PlayArrow,
        contentDescription = null,
        modifier = Modifier.size(22.dp)
    )

    Spacer(modifier = Modifier.width(8.dp))

    Text(
        "Start Outdoor Run",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}

/**
 * Unlike the start content, the icon keeps its default size and the gap is 6dp, so the two buttons
 * are not laid out identically.
 */
private val endRunButtonContent: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    TronIcon(
        imageVector = Icons.Filled.Stop,
        contentDescription = null
    )

    Spacer(modifier = Modifier.width(6.dp))

    Text(
        "End Run",
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}

private val cancelButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Cancel")
}

private val cancelTextButton: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Cancel")
}

private val closeButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit = {
    Text("Close")
}

/**
 * The white text has no background of its own here, so whether it is readable depends on what the
 * caller draws behind it.
 */
private val routeSnapshotTitle: @Composable () -> Unit = {
    Text(
        text = "📸 Route Map Snapshot",
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
    )
}
