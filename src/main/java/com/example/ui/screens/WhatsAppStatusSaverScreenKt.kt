/*
 * Draws a two-option source picker (WhatsApp and WhatsApp Business) backed by one shared
 * MutableState<Boolean>. The toggle row reads that state through isSourceSelected to colour each
 * option's pill. On tap it writes the state through setSourceSelected, passing false for WhatsApp
 * and true for Business. Each pill hands its icon and label to a content composable that reads the
 * same state again, so the background and foreground switch together on recomposition. Only one
 * pill is filled at a time; the other stays transparent with onSurfaceVariant content.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.theme.TronDeepSpace
import com.example.ui.theme.TronGold
import com.example.ui.theme.fluid

// Row of two selectable source options (WhatsApp and WhatsApp Business).
@Composable
private fun WhatsAppStatusSaverToggles(isDarkTheme: Boolean, selectedWhatsAppBusiness: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // --- WhatsApp Option ---
        val isNotSelected = !isSourceSelected(selectedWhatsAppBusiness)

        // When isSourceSelected reports true, isNotSelected is false, so this double negation
        // gives the WhatsApp pill a transparent background. Otherwise the pill is filled with
        // TronGold in dark theme or a fixed green in light theme.
        val targetWaBg = if (!isNotSelected) {
            Color.Transparent
        } else {
            if (isDarkTheme) TronGold else Color(0xFF25D366)
        }

        // weight(1f) on both pills splits the row width evenly. clip uses the same 10dp radius as
        // shape, so the tap area matches the rounded outline.
        Surface(
            modifier = Modifier
                .weight(1f)
                .height(38.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable { setSourceSelected(selectedWhatsAppBusiness, false) },
            shape = RoundedCornerShape(10.dp),
            color = targetWaBg
        ) {
            WhatsAppOptionContent(isDarkTheme, selectedWhatsAppBusiness)
        }

        // --- WhatsApp Business Option ---
        val isBusinessSelected = isSourceSelected(selectedWhatsAppBusiness)

        // Mirrors the WhatsApp branch: this pill is filled only when the state reports Business,
        // using TronGold in dark theme or a fixed violet in light theme.
        val targetWaBizBg = if (isBusinessSelected) {
            if (isDarkTheme) TronGold else Color(0xFF8B5CF6)
        } else {
            Color.Transparent
        }

        Surface(
            modifier = Modifier
                .weight(1f)
                .height(38.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable { setSourceSelected(selectedWhatsAppBusiness, true) },
            shape = RoundedCornerShape(10.dp),
            color = targetWaBizBg
        ) {
            WhatsAppBusinessOptionContent(isDarkTheme, selectedWhatsAppBusiness)
        }
    }
}

@Composable
private fun WhatsAppOptionContent(isDarkTheme: Boolean, selectedWhatsAppBusiness: MutableState<Boolean>) {
    // Recomputed from the shared state rather than passed in by the caller, so it matches the
    // caller's isNotSelected in the same composition.
    val isNotSelected = !isSourceSelected(selectedWhatsAppBusiness)
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // A filled pill gets a TronDeepSpace icon on the dark-theme gold or a white icon on the
        // light fill; an unselected pill uses onSurfaceVariant over its transparent background.
        TronIcon(
            Icons.AutoMirrored.Filled.Message,
            contentDescription = null,
            tint = if (!isNotSelected) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                if (isDarkTheme) TronDeepSpace else Color.White
            },
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        // The label follows the same colour rule as the icon above it, so the icon and text always
        // share one tint.
        Text(
            "WhatsApp",
            color = if (!isNotSelected) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                if (isDarkTheme) TronDeepSpace else Color.White
            },
            fontSize = fluid(12.5.sp),
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun WhatsAppBusinessOptionContent(isDarkTheme: Boolean, selectedWhatsAppBusiness: MutableState<Boolean>) {
    // Reads the shared state directly; a true value means this Business option is the filled one.
    val isBusinessSelected = isSourceSelected(selectedWhatsAppBusiness)
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // Same contrast rule as the WhatsApp content but with the condition inverted: the selected
        // colours apply when the state is true.
        TronIcon(
            Icons.Default.BusinessCenter,
            contentDescription = null,
            tint = if (isBusinessSelected) {
                if (isDarkTheme) TronDeepSpace else Color.White
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            "WhatsApp Business",
            color = if (isBusinessSelected) {
                if (isDarkTheme) TronDeepSpace else Color.White
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
            fontSize = fluid(12.5.sp),
            fontWeight = FontWeight.Bold
        )
    }
}
