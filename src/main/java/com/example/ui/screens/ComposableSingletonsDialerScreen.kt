/*
 * Holds fixed pieces of dialer-screen UI as top-level composable lambdas: labels and icons for
 * delete, copy, paste and clear actions, plus a small cloud label row. Each lambda is created once
 * when the file is initialized and reused wherever it is passed as composable content.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.components.TronIcon
import com.example.ui.theme.AppTokens
import com.example.ui.theme.fluid

/**
 * Unlike the other icons here, this one carries a content description, so accessibility services
 * announce it when it stands alone as a button.
 */
internal val deleteDigitIcon: @Composable () -> Unit = {
    TronIcon(
        Icons.AutoMirrored.Filled.Backspace,
        "Delete digit",
        Modifier.size(AppTokens.Icon.md),
        MaterialTheme.colorScheme.onSurfaceVariant
    )
}

internal val copyNumberText: @Composable () -> Unit = {
    Text("Copy Number", fontWeight = FontWeight.Bold)
}

/**
 * A null content description means accessibility services skip the icon, so the action's name must
 * come from accompanying text.
 */
internal val copyIcon: @Composable () -> Unit = {
    TronIcon(Icons.Default.ContentCopy, null)
}

internal val pasteFromClipboardText: @Composable () -> Unit = {
    Text("Paste from Clipboard", fontWeight = FontWeight.Bold)
}

internal val pasteIcon: @Composable () -> Unit = {
    TronIcon(Icons.Default.ContentPaste, null)
}

/**
 * The error colour here and the error tint on the clear icon below give both parts of this
 * destructive action the same colour.
 */
internal val clearAllText: @Composable () -> Unit = {
    Text("Clear All", color = MaterialTheme.colorScheme.error)
}

internal val clearIcon: @Composable () -> Unit = {
    TronIcon(
        Icons.Default.Clear,
        null,
        tint = MaterialTheme.colorScheme.error
    )
}

/**
 * The font size passes through fluid before it is used, and the tight padding keeps the row
 * compact.
 */
internal val cloudLabelRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            "☁️ WhoCaller Cloud",
            color = MaterialTheme.colorScheme.primary,
            fontSize = fluid(8.5.sp),
            fontWeight = FontWeight.Bold
        )
    }
}
