/*
 * Holds a set of fixed composable blocks for the weather and clock bar, each built once and stored
 * in a field of a single object. None of these blocks captures outside values, so callers can
 * reuse the same instance across compositions instead of creating a new lambda each time. Each
 * block is wrapped with composableLambdaInstance, given its own integer key and marked untracked.
 * Colours are read from MaterialTheme when the block runs, so they follow whatever theme encloses
 * the caller.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMinimalistWeatherAndClockBarKt {

    /**
     * The first argument is the block's key. An untracked instance fits here because the block
     * reads nothing from outside.
     */
    val gpsLocationIcon: @Composable (() -> Unit) = composableLambdaInstance(
        -1411322603,
        /* tracked = */ false,
        /* block = */ @Composable {
            // The Box fills whatever space the caller gives it and right-aligns the icon 8dp in
            // from the end edge.
            Box(modifier = Modifier.fillMaxSize().padding(end = 8.dp), contentAlignment = Alignment.CenterEnd) {
                // The 13dp is passed twice, once as a Modifier.size and once as the size argument.
                // The primary colour is copied at alpha 0.8 to tint the icon at 80% opacity.
                TronIcon(Icons.Default.LocationOn, "GPS Location", Modifier.size(13.dp), tint = MaterialTheme.colorScheme.primary.copy(alpha = .8f), size = 13.dp)
            }
        }) as @Composable (() -> Unit)
    /**
     * This block and the next form a matching pair of "<" and ">" glyphs with the same 11sp bold
     * primary styling, so the two render alike.
     */
    val leftArrowText: @Composable (() -> Unit) = composableLambdaInstance(
        -1823885238,
        /* tracked = */ false,
        /* block = */ @Composable { Text("<", fontSize = 11.sp, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) }) as @Composable (() -> Unit)
    val rightArrowText: @Composable (() -> Unit) = composableLambdaInstance(
        -720963519,
        /* tracked = */ false,
        /* block = */ @Composable { Text(">", fontSize = 11.sp, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold) }) as @Composable (() -> Unit)
    /**
     * The Close icon uses the theme's default tint because no tint is passed.
     */
    val closeIcon: @Composable (() -> Unit) = composableLambdaInstance(
        -154489086,
        /* tracked = */ false,
        /* block = */ @Composable { TronIcon(Icons.Default.Close, "Close", Modifier.size(18.dp), size = 18.dp) }) as @Composable (() -> Unit)
    /**
     * The RowScope receiver is ignored. The icon, the 6dp spacer and the label are laid out
     * horizontally by whatever row-based container invokes the block.
     */
    val useAutoGpsRow: @Composable (RowScope.() -> Unit) = composableLambdaInstance(
        289942963,
        /* tracked = */ false,
        /* block = */ @Composable { _: RowScope ->
            TronIcon(Icons.Default.MyLocation, null, Modifier.size(16.dp), size = 16.dp)
            Spacer(Modifier.width(6.dp))
            Text("Use Auto GPS Location", fontWeight = FontWeight.Bold, fontSize = 13.sp)
        }) as @Composable (RowScope.() -> Unit)
    /**
     * A fixed string of example city names with the default Text styling.
     */
    val cityPlaceholder: @Composable (() -> Unit) = composableLambdaInstance(
        -1123097910,
        /* tracked = */ false,
        /* block = */ @Composable { Text("e.g. London, New York, Mumbai") }) as @Composable (() -> Unit)
    /**
     * There is no modifier here, so the 24dp size argument alone sets the icon's dimensions.
     */
    val searchIcon: @Composable (() -> Unit) = composableLambdaInstance(
        -2047610940,
        /* tracked = */ false,
        /* block = */ @Composable { TronIcon(Icons.Default.Search, "Search", tint = MaterialTheme.colorScheme.primary, size = 24.dp) }) as @Composable (() -> Unit)
}
