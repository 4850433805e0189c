/*
 * Builds the row content of a copy button: a small 11 dp icon, a 3 dp gap and a text label. Both
 * the icon and the label switch on the isCopied flag, so the caller rebuilds this with a new flag
 * to show the copied state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens

internal class CopyButtonContent(
    private val isCopied: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        button: RowScope
    ) {
        // When isCopied is true, the icon becomes a check and the label reads "Copied"; otherwise
        // a copy icon is shown with "Copy". The contentDescription is null, so the icon carries no
        // separate accessibility label.
        TronIcon(
            imageVector = if (isCopied) Icons.Default.Check else Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(11.dp)
        )
        Spacer(modifier = Modifier.width(3.dp))
        Text(if (isCopied) "Copied" else "Copy", fontSize = AppTokens.Type.labelSm, fontWeight = FontWeight.SemiBold)
    }
}
