/*
 * Holds three reusable @Composable lambdas, created once with the object: a close icon and two
 * RowScope button contents.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.GoldPrimary

// Shared @Composable lambdas (close icon and button contents) used by WhoCallerScratchCardDialog.
object ComposableSingletonsWhoCallerScratchCardDialogKt {

    /**
     * Unlike the row icons, this passes "Close" as the description argument and a white tint.
     */
    internal val closeIcon: @Composable () -> Unit = { TronIcon(Icons.Default.Close, "Close", modifier = Modifier.size(16.dp), tint = Color.White) }

    internal val gotItLabel: @Composable RowScope.() -> Unit = { Text("Got It", fontSize = 13.5.sp, fontWeight = FontWeight.Bold) }

    /**
     * Smaller than the 13.5 sp "Got It" label, at 11 sp, and coloured with GoldPrimary from the
     * theme.
     */
    internal val instantRevealLabel: @Composable RowScope.() -> Unit = {
        Text("Instant Reveal", color = GoldPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
