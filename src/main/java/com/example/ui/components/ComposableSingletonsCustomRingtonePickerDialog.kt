/*
 * Holds two reusable pieces for closing the ringtone picker: a plain Close label for a RowScope
 * button slot and an 18dp close icon.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCustomRingtonePickerDialogKt {
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * This lambda has no receiver, so it fits slots typed as a plain composable function.
     */
    internal val closeIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, "Close", Modifier.size(18.dp))
    }
}
