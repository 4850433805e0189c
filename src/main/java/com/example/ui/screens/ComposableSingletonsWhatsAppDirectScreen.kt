/*
 * Holds fixed Compose content for the WhatsApp screen: a back arrow, prompt texts, clear icons and
 * labelled icon rows. Each piece is built once as a val, so every use shares one lambda instance.
 * None of them capture state, and none depend on call order. Colors come from MaterialTheme only
 * when the lambda composes, so whichever theme surrounds the call site decides the tints.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Clear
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

// Shared stateless composable lambdas used by the WhatsApp direct screen.
internal object ComposableSingletonsWhatsAppDirectScreenKt {

    /**
     * The auto-mirrored arrow flips in right-to-left layouts. Its tint follows the surrounding
     * theme's onSurface color.
     */
    internal val whatsAppDirectBackIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * Prompt text for the mobile number input, drawn at 14sp.
     */
    internal val mobileNumberPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Enter mobile number",
            fontSize = 14.sp
        )
    }

    /**
     * This clear icon is 18dp and tinted onSurfaceVariant. Accessibility services announce it as
     * "Clear".
     */
    internal val clearNumberIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Clear",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val messageBodyPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Optional message body\u2026",
            fontSize = 13.sp
        )
    }

    /**
     * Looks the same as the other clear icons, but its description "Clear Message" keeps it
     * distinct in accessibility output.
     */
    internal val clearMessageBodyIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Clear Message",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The RowScope receiver lets this slot inside a Row-scoped parent, and the inner Row centers
     * the icon and label vertically. The icon's null description marks it as decorative, since the
     * text names the option.
     */
    internal val openInWhatsAppButtonContent: @Composable RowScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TronIcon(
                imageVector = Icons.AutoMirrored.Filled.Chat,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "WhatsApp", fontSize = 13.5.sp.fluid(), fontWeight = FontWeight.Bold)
        }
    }

    internal val openInWhatsAppBusinessButtonContent: @Composable RowScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TronIcon(
                imageVector = Icons.Default.BusinessCenter,
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The longer label starts at 12sp, below the 13.5sp WhatsApp row, before both pass
            // through fluid().
            Text(text = "WhatsApp Business", fontSize = 12.sp.fluid(), fontWeight = FontWeight.Bold)
        }
    }

    /**
     * Only the theme's error color sets this label apart from the others.
     */
    internal val clearRecentsText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Clear",
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp
        )
    }

    /**
     * Prompt text listing sample inputs, drawn at 13sp.
     */
    internal val countrySearchPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Search country or dial code (e.g. India, +1, UK)...",
            fontSize = 13.sp
        )
    }

    /**
     * Matches the 18dp "Clear" icon above in icon, size and tint, but is a separate instance.
     */
    internal val clearCountrySearchIcon: @Composable () -> Unit = {
        TronIcon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Clear",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
