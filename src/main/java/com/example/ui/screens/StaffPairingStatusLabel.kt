/*
 * Renders a staff device's pairing status as a small bold caption whose colour depends on that
 * status. The composable is the class's invoke operator, so a held instance is called like a
 * function during composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.StaffDeviceEntity
import com.example.ui.theme.AppTokens

internal class StaffPairingStatusLabel(
    private val staff: StaffDeviceEntity
) {
    @Composable
    operator fun invoke() {
        Text(
            staff.pairingStatus,
            Modifier.padding(
                horizontal = 5.dp,
                vertical = 1.dp
            ),
            // Paired devices are highlighted with the primary color
            color = if (staff.pairingStatus == "PAIRED") {
                // This is an exact, case-sensitive match, so a value such as "paired" or "PAIRED "
                // with a trailing space takes the else branch.
                MaterialTheme.colorScheme.primary
            } else {
                // Every other status value gets the muted onSurfaceVariant colour.
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontSize = AppTokens.Type.micro,
            fontWeight = FontWeight.Bold
        )
    }
}
