package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid

// Shared composable content used by the contact editor and its delete confirmation dialog.
internal object `ComposableSingletons$ContactEditorDialogKt` {

    // Close icon
    internal val `lambda$1019957452`: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, "Close", Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.onSurfaceVariant)
    }

    // Name field label
    internal val `lambda$-430644315`: @Composable () -> Unit = {
        Text(text = "Full Name", fontSize = AppTokens.Type.labelMd)
    }

    // Name field placeholder
    internal val `lambda$-845691900`: @Composable () -> Unit = {
        Text(text = "e.g. John Doe", fontSize = AppTokens.Type.labelMd)
    }

    // Name field leading icon
    internal val `lambda$-1260739485`: @Composable () -> Unit = {
        TronIcon(Icons.Default.Person, null, Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.primary)
    }

    // Phone field label
    internal val `lambda$1829278236`: @Composable () -> Unit = {
        Text(text = "Phone Number", fontSize = AppTokens.Type.labelMd)
    }

    // Phone field placeholder
    internal val `lambda$-1894459717`: @Composable () -> Unit = {
        Text(text = "+91 98765 43210", fontSize = AppTokens.Type.labelMd)
    }

    // Phone field leading icon
    internal val `lambda$-1323230374`: @Composable () -> Unit = {
        TronIcon(Icons.Default.Phone, null, Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.primary)
    }

    // Small label icon
    internal val `lambda$-1713714687`: @Composable () -> Unit = {
        TronIcon(Icons.Default.Label, null, Modifier.size(12.dp))
    }

    // Custom label field label
    internal val `lambda$-914034531`: @Composable () -> Unit = {
        Text(text = "Custom Label", fontSize = AppTokens.Type.labelMd)
    }

    // Custom label field placeholder
    internal val `lambda$-342805188`: @Composable () -> Unit = {
        Text(text = "Type custom label (e.g. Supplier, Gym)", fontSize = AppTokens.Type.micro)
    }

    // Notes field label
    internal val `lambda$637619998`: @Composable () -> Unit = {
        Text(text = "CRM Notes / Address / Info (Optional)", fontSize = AppTokens.Type.labelMd)
    }

    // Notes field placeholder
    internal val `lambda$1208849341`: @Composable () -> Unit = {
        Text(text = "Enter private notes, business terms, address...", fontSize = AppTokens.Type.micro)
    }

    // Notes field leading icon
    internal val `lambda$1780078684`: @Composable () -> Unit = {
        TronIcon(Icons.Default.Notes, null, Modifier.size(AppTokens.Icon.sm), MaterialTheme.colorScheme.outline)
    }

    // Delete button content
    internal val `lambda$534302105`: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Delete, "Delete", Modifier.size(AppTokens.Icon.sm))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Delete", fontSize = AppTokens.Type.labelLg.fluid(), fontWeight = FontWeight.Bold)
    }

    // Cancel button content
    internal val `lambda$2136985342`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", fontSize = AppTokens.Type.labelLg.fluid(), fontWeight = FontWeight.SemiBold)
    }

    // Delete confirmation icon
    internal val `lambda$965678920`: @Composable () -> Unit = {
        TronIcon(Icons.Default.Warning, null, Modifier.size(32.dp), MaterialTheme.colorScheme.error)
    }

    // Delete confirmation title
    internal val `lambda$-730344439`: @Composable () -> Unit = {
        Text(text = "Delete Contact?", color = MaterialTheme.colorScheme.onSurface, fontSize = AppTokens.Type.titleMd, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }

    // Delete confirmation button content
    internal val `lambda$-1508646667`: @Composable RowScope.() -> Unit = {
        Text(text = "Delete Permanently", fontSize = AppTokens.Type.labelLg, fontWeight = FontWeight.Bold)
    }

    // Delete confirmation cancel button content
    internal val `lambda$-1756014652`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel", color = MaterialTheme.colorScheme.outline, fontSize = AppTokens.Type.labelLg)
    }
}
