/*
 * Draws a small chip with a push-pin icon and a bold label, both following isItemPinned. Unlike
 * the favourite chip, the icon shape never changes. The pinned state shows only through three
 * things: the colour (theme primary versus onSurfaceVariant), the label ("Pinned" versus "Pin")
 * and the icon's contentDescription.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon
import com.example.ui.theme.fluid

// Row: pin-chip — primary-coloured when pinned.
@Composable
internal fun PinIconLabel(
    isItemPinned: Boolean,
) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Icon: Pin/PushPin icon
        val itemPinIcon = Icons.Filled.PushPin
        // The icon tint and the text colour share this value, so both switch together.
        val itemPinColor =
            if (isItemPinned) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant
        // The description names the action a tap would take ("Unpin" when pinned), while the
        // visible label names the current state.
        val itemPinDesc = if (isItemPinned) "Unpin" else "Pin"
        TronIcon(icon = itemPinIcon, contentDescription = itemPinDesc,
            modifier = Modifier.size(11.dp), tint = itemPinColor)
        // Leaves a 3.dp gap between the 11.dp icon and the label, matching the favourite chip.
        Spacer(Modifier.width(3.dp))
        val itemPinLabel = if (isItemPinned) "Pinned" else "Pin"
        Text(
            itemPinLabel,
            color = itemPinColor,
            fontSize = fluid(9.5.sp),
            fontWeight = FontWeight.Bold
        )
    }
}
