/*
 * Draws the icon and label inside a call-log row's lead button, switching between an edit state
 * and an add state. It runs as an extension of the caller's RowScope, so the icon, spacer and text
 * lay out in a row inside whatever Row hosts them.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.BusinessContactEntity
import com.example.ui.components.TronIcon

private class LeadActionButtonContent(
    private val lead: BusinessContactEntity?
) {
    @Composable
    operator fun invoke(rowScope: RowScope) = with(rowScope) {
        // The edit state needs both a matched contact and isLead true, so a null contact or a
        // non-lead contact shows the add icon, text and description.
        TronIcon(
            imageVector = if (lead != null && lead.isLead) Icons.Default.Edit else Icons.Default.PersonAdd,
            contentDescription = if (lead != null && lead.isLead) "Edit lead" else "Add to leads",
            modifier = Modifier.size(13.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(3.dp))
        // maxLines = 1 keeps the label from wrapping.
        Text(
            text = if (lead != null && lead.isLead) "Lead Active" else "+ Add Lead",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
