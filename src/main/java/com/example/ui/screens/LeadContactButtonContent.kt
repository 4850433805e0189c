/*
 * Renders a lead or contact button's inner content as an icon, a 2 dp gap and a bold one-line
 * label, all chosen by isLead. When true it shows the Edit icon and "Lead"; when false it shows
 * PersonAdd and "Contact". Render is a RowScope extension member, so a caller needs both an
 * instance and a Row receiver, for example with(content) { Render() } inside a Row.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens

/** Content of the lead/contact details button. */
private class LeadContactButtonContent(private val isLead: Boolean) {
    @Composable
    fun RowScope.Render() {
        TronIcon(
            imageVector = if (isLead) Icons.Default.Edit else Icons.Default.PersonAdd,
            contentDescription = if (isLead) "Lead Details" else "Contact Details",
            modifier = Modifier.size(AppTokens.Icon.xs)
        )
        Spacer(modifier = Modifier.width(2.dp))
        // No overflow is set, so Text's default clipping cuts off a label that does not fit.
        Text(
            text = if (isLead) "Lead" else "Contact",
            fontSize = AppTokens.Type.labelSm,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}
