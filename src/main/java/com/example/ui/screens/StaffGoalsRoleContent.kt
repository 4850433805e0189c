/*
 * Renders a staff device's role as a small bold primary-colored label using the micro type token.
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

@Composable
internal fun StaffGoalsRoleContent(staff: StaffDeviceEntity) {
    // The role string is shown as given, with no truncation or fallback for empty text.
    Text(
        staff.role,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = AppTokens.Type.micro,
        fontWeight = FontWeight.Bold
    )
}
