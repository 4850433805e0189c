/*
 * Each helper unwraps or assigns the value of a Compose state holder, so a composable that reads
 * through one subscribes to that state and recomposes when a matching writer stores a new value.
 * The back button holds no state of its own: its caller supplies both the click action and whether
 * it appears highlighted.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.ui.theme.tronGold
import com.example.util.ContactDocumentVaultManager

// Small state readers and writers used by the drive screen, plus its back button.

fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning to the state's value notifies every composable that read it, which then recomposes.
 */
private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFirstToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeFirstToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSecondToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeSecondToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVaultFiles(
    state: MutableState<List<ContactDocumentVaultManager.ContactVaultFile>>,
): List<ContactDocumentVaultManager.ContactVaultFile> = state.value

private fun readFourthToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeFourthToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns null whenever the state holds no drive read failure.
 */
private fun readDriveFailure(state: MutableState<DriveReadFailure?>): DriveReadFailure? = state.value

fun readSelectedIds(state: MutableState<Set<String>>): Set<String> = state.value

/**
 * Reads intValue, the primitive accessor of MutableIntState, so the Int is not boxed.
 */
private fun readIntState(state: MutableIntState): Int = state.intValue

@Composable
private fun WhoCallerDriveBackButton(
    onBack: () -> Unit,
    highlighted: Boolean,
) {
    // The button fills the theme's minimum touch target while the icon inside stays 20 dp, so the
    // tappable area is larger than the drawn arrow.
    IconButton(
        onClick = onBack,
        modifier = Modifier.size(AppTokens.Spacing.touchTargetMin),
    ) {
        // When highlighted the arrow is tinted tronGold; otherwise it takes the current theme's
        // onSurfaceVariant color.
        TronIcon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(20.dp),
            tint = if (highlighted) tronGold else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
