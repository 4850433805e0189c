/*
 * Supplies three fixed composable slots: a back arrow tinted onSurface, a bold "Back to Modules"
 * label and a close icon, each built once with the object.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon

internal object ComposableSingletonsPeterEnglishScreenKt {
    val peterEnglishBackIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
    /**
     * The RowScope receiver lets this label fill a row-content slot, and its 14.sp size is fixed
     * rather than taken from a token.
     */
    val backToModulesLabel: @Composable RowScope.() -> Unit = {
        Text("Back to Modules", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * Unlike the back arrow, this icon passes no tint, so its colour is left to TronIcon.
     */
    val peterEnglishCloseIcon: @Composable() () -> Unit = {
        TronIcon(
            Icons.Filled.Close,
            contentDescription = "Close",
        )
    }
}
