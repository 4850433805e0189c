/*
 * Draws the inside of the start-new-lead button as a small white icon, a 2 dp gap and a one-line
 * bold white label. Both the icon and the label are chosen by whether the contact is an AMC
 * client.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.example.data.model.BusinessContactEntity
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens

/** Icon and label content of the start-new-lead / reorder button. */
internal class DeliveryActionButtonContent(
    private val delivery: BusinessContactEntity
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // AMC clients get the Add icon and everyone else gets Refresh; the content description is
        // the same in both cases.
        TronIcon(
            imageVector = if (delivery.isAmcClient) Icons.Default.Add else Icons.Default.Refresh,
            contentDescription = "Start new lead or enquiry",
            modifier = Modifier.size(AppTokens.Icon.xs),
            tint = Color.White
        )
        Spacer(Modifier.width(2.dp))
        // The label follows the same rule as the icon: "+ Enquiry" for AMC clients and "Reorder"
        // otherwise. A single line with an ellipsis keeps a narrow button from wrapping.
        Text(
            text = if (delivery.isAmcClient) "+ Enquiry" else "Reorder",
            color = Color.White,
            fontSize = AppTokens.Type.labelSm,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
