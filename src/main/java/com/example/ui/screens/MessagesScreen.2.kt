/*
 * Renders the compose button for the messages screen and wraps plain reads and writes of Compose
 * MutableState holders. Tapping the button goes through writeFlag to set the given Boolean state
 * to true. The active argument switches the button between a plated, transparent style and the
 * default primary-colored style.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.components.tronRadiantPlate
import com.example.ui.theme.AppShape
import com.example.ui.theme.tronGold
import com.example.ui.theme.tronGoldBright
import com.example.ui.theme.tronRed

// This file holds one part of the messages screen's top-level functions: small state
// readers and writers, and the floating action button that raises the compose flag.

@Composable
private fun messagesFab(active: Boolean, state: MutableState<Boolean>) {
    // Each tap sets the flag to true and never toggles it, so this button cannot clear it.
    FloatingActionButton(
        onClick = { writeFlag(state,true) },
        modifier = Modifier.testTag("compose_sms_fab").then(
            if (active) {
                // The plate is chained after the test tag, so tests still find the button, and the
                // container turns transparent so the plate shows through.
                Modifier.tronRadiantPlate(
                    12.dp,
                    MaterialTheme.colorScheme.primary,
                    tronGold,
                    tronGoldBright,
                    tronRed
                )
            } else {
                // When inactive, only the test tag applies.
                Modifier
            }
        ),
        shape = AppShape.innerPanel,
        containerColor = if (active) Color.Transparent else MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary,
        // The plated variant draws its own glow, so it drops the resting shadow only.
        elevation = if (active) {
            FloatingActionButtonDefaults.elevation(defaultElevation = 0.dp)
        } else {
            FloatingActionButtonDefaults.elevation()
        }
    ) {
        Icon(Icons.Default.Add, contentDescription = "Compose Message")
    }
}

/**
 * Reading value inside a composable subscribes that composable to later changes of the state.
 */
private fun readText(state: MutableState<String>): String = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readCategory(state: MutableState<SmsCategory>): SmsCategory = state.value

private fun readQuery(state: MutableState<String>): String = state.value

/**
 * Assigning value notifies the composables that read this state.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
