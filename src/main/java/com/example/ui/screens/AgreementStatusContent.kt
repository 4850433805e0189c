/*
 * Draws a compact status chip whose icon, tint and label all switch on one flag that says whether
 * an agreement has been uploaded. Because the class implements @Composable () -> Unit, an instance
 * can be handed straight to a composable slot. The flag is fixed for each instance, so drawing a
 * changed upload state needs a new instance.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon

/**
 * AgreementStatusContent draws the status icon and label based on agreement upload success.
 *
 * if-not isAgreementUploaded:
 * - In this case, the icon is a Description icon with onSurfaceVariant color,
 *   and the label is displayed as "+ Agreement".
 *
 * if-is-agreement-uploaded:
 * - In this case, the icon is a CheckCircle icon with primary color,
 *   and the label is displayed as "Agreement ✓".
 */
class AgreementStatusContent(
    private val isAgreementUploaded: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Small padding and centred arrangement keep the icon and label tight together as one
        // vertically aligned chip.
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The icon has a null content description, so the text beside it is the only part that
            // states the status to accessibility services.
            TronIcon(
                imageVector = if (isAgreementUploaded) Icons.Filled.CheckCircle else Icons.Filled.Description,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = if (isAgreementUploaded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
            // A fixed 4dp gap separates the 13dp icon from the label.
            Spacer(Modifier.width(4.dp))
            // The text colour uses the same condition as the icon tint, so icon and label always
            // switch together between primary and onSurfaceVariant.
            Text(
                if (isAgreementUploaded) "Agreement ✓" else "+ Agreement",
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                color = if (isAgreementUploaded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1
            )
        }
    }
}
